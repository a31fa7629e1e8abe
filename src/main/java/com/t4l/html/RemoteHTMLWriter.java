package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteException;
import com.t4l.io.remote.RemoteListener;
import com.t4l.io.remote.RemoteOutputStream;
import com.t4l.io.remote.RemoteResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Implements an HTML exporter that uses the com.t4l.io.remote.Remote interface for output.
 *
 *
 */
public abstract class RemoteHTMLWriter extends AbstractHTMLWriter {
	RemoteOutputStream remoteOutput;
	JFrame frame;
	/**
	 * Name to FileInfo for every page and resource handled in this run, whether or not it was
	 * uploaded. It becomes the new filemap.
	 */
	Hashtable writtenFiles;
	/**
	 * Entries from the server's filemap. Each name produced again is removed, and the names left
	 * at the end are deleted from the server.
	 */
	Hashtable previousFiles;
	/**
	 * Relative path on the server of the listing that records every file this writer published. It
	 * is read at the start of a run and rewritten after pages and resources.
	 */
	String filemap = "media/site_files.list";

	public RemoteHTMLWriter(JFrame frame) {
		this.frame = frame;
		writtenFiles = new Hashtable();
		previousFiles = new Hashtable();
	}

	public abstract Remote getRemote();

	public abstract RemoteOutputStream getRemoteOutputStream();

	/**
	 * Assumes that it is already connected to the remote server.
	 */
	private void readOldFiles() {

		// Any failure, including a missing filemap on a first publish, is swallowed. previousFiles
		// then holds only the lines read so far, and anything not listed is treated as new.
		try {
			// Get the current filemap file.
			// Put it into a temporary file.
			File f = FileManager.createTempFile();
			getRemote().get(f.getAbsolutePath(), filemap);

			// Read the contents of the filemap into the previousFiles Hashtable.
			// The format of this file is : filename[\t]checksum[\t]filesize with each entry on its own line.
			BufferedReader in = new BufferedReader(new FileReader(f));
			try {

			String line;
			String TAB = "\t";
			while ((line = in.readLine()) != null) {
				int tabIndex = line.indexOf(TAB);
				int lastTabIndex = line.lastIndexOf(TAB);

				// A line without a tab gets -1 for both values. A length of -1 never equals a real
				// length, so the file is always re-sent, but the name still counts as previously
				// published.
				if (tabIndex == -1) {
					previousFiles.put(line, new FileInfo(-1L, -1L));
					continue;
				}

				String name = line.substring(0, tabIndex);
				// Expects name, crc and length separated by tabs. The crc is taken as the text
				// between the first and the last tab.
				String crcText = line.substring(tabIndex + 1, lastTabIndex);
				String lengthText = line.substring(lastTabIndex + 1, line.length());
				long crc = -1L;
				long len = -1L;

				// Unparsable numbers stay -1, which forces a rewrite of that file.
				try {
					crc = Long.parseLong(crcText);
					len = Long.parseLong(lengthText);
				} catch (Exception e) {
				}

				previousFiles.put(name, new FileInfo(crc, len));
			}

			} finally {
				in.close();
			}
		} catch (Exception eb) {
		}
	}

	public boolean isWriting() {
		if (getRemote() != null)
			return true;
		return false;
	}

	/**
	 * Returns false only when there is no remote. Otherwise it returns true, even if resources
	 * failed, since those go through addNonFatalError. The order is: old map, pages, resources,
	 * new map, deletion, quit.
	 */
	public boolean write(HTMLExporter[] exportedObjects, FeedbackMonitor feedbackMonitor) throws Exception {
		if (getRemote() == null) {
			return false;
		}

		this.feedbackMonitor = feedbackMonitor;

		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setNote(Strings.getDefaultStrings().getString("HTMLWriter.Step1"));
		}

		// Read the old file map into a Hashtable.

		readOldFiles();

		// Write all the pages.

		boolean ignoreExistingFileCheck = getRemote().isIgnoringExistingFileCheck();
		// Must be set before flushResources, which writes through the same stream.
		remoteOutput = getRemoteOutputStream();

		for (int i = 0; i < exportedObjects.length; i++) {
			// Increment the progress bar.
			if (feedbackMonitor != null) {
				// Cancelling throws before the new filemap is written, so the server keeps the
				// previous listing.
				if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled())
					throw new UserCancelledException();

				feedbackMonitor.setProgress(i);
			}

			// Get a filename for the page.
			String filename = HTMLUtils.getPrefferedHTMLName(exportedObjects[i]);

			// Create an HTML page from an exported object.
			StringWriter htmlString = new StringWriter();
			BufferedWriter html = new BufferedWriter(htmlString);

			// Reset per page so style state from one page does not leak into the next.
			style.reset();
			exportedObjects[i].exportHTML(html, "", rm, style, null);

			// Write out the html page using the specified exporter.
			StringWriter finalPage = new StringWriter();
			BufferedWriter finalWriter = new BufferedWriter(finalPage);

			writePage(finalWriter, html, htmlString, exportedObjects[i], rm);
			finalWriter.close();

			// Uses the default charset, the same one the OutputStreamWriter at upload uses, so the
			// measured length matches the bytes sent.
			byte[] pbytes = finalPage.toString().getBytes();
			long length = pbytes.length;
			long pageCRC = -1L;

			// Only compute the checksum if the page is less than 56K.
			if (length < 56 * 1024) {
				// Pages of 57344 bytes (56 * 1024) or more keep -1. The pageCRC > 0 test below
				// then always re-sends them, as it does for a computed CRC of 0.
				pageCRC = MiscIO.getCRC(new ByteArrayInputStream(pbytes));
			}

			// If the files are already on the server, then check to see
			// if any of the files themselves changed.  If they did, they
			// need to be re-written.

			boolean needToWrite = true;

			// Note: If the checksum's are -1, then write the file out regardless.

			// If the file IS on the server and we ARE NOT ignoring the existing
			// file procedure, then do some file checks. Else all files will be
			// transferred!

			if (!ignoreExistingFileCheck && ((pageCRC > 0) &&
				(previousFiles.get(filename) != null))) {
				FileInfo info = (FileInfo) previousFiles.get(filename);

				long previousCRC = info.file_crc;
				long previousLENGTH = info.file_length;

				// A change in either checksum or length triggers an upload.
				needToWrite = ((previousCRC != pageCRC) || (previousLENGTH != length));
			}

			if (needToWrite) {
				// Write out the html page via the remote connection.
				remoteOutput.setFilename(filename);

				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(remoteOutput));
				writer.write(finalPage.toString());
				writer.close();
			}

			// Note that we re-used this file.
			writtenFiles.put(filename, new FileInfo(pageCRC, length));

			// Keeps this page off the delete list.
			if (previousFiles.containsKey(filename)) {
				previousFiles.remove(filename);
			}
		}

		// The listener will now be for bytes transferred.

		remoteOutput.addRemoteListener(listener);

		// Next, save the ResourceManager's temporary files by
		// transferring them via the remote connection.

		flushResources();

		if (feedbackMonitor != null) {
			if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled())
				throw (new UserCancelledException());

			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setNote(Strings.getDefaultStrings().getString("HTMLWriter.Step3"));
			feedbackMonitor.setIndeterminate(true);
		}

		// Write out the directory of files.

		try {
			// Written after flushResources so it also lists resources. It is rewritten every run,
			// and line order follows Hashtable enumeration, which is unspecified.
			remoteOutput.setFilename(filemap);

			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(remoteOutput));
			Enumeration e = writtenFiles.keys();

			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				FileInfo value = (FileInfo) writtenFiles.get(key);
				out.write(key.toString() + "\t" + value.file_crc + "\t" + value.file_length);
				out.newLine();
			}

			out.close();
		} catch (Exception ex) {
			// Failures here do not stop publishing. Deletion and quit still run.
			if (ex instanceof UserCancelledException || ex instanceof RemoteException) {
				ex.printStackTrace();
			} else {
				// Error missing resource.
				addNonFatalError(Strings.getDefaultStrings().getString("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage(), ex);
			}
		}

		// Delete old, unused files.

		Enumeration e = previousFiles.keys();

		// Deletes only names from the old map that this run did not produce. Errors are ignored,
		// and nothing is deleted once disconnected.
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();

			try {
				if (getRemote().isConnected()) {
					getRemote().delete(key);
				}
			} catch (Exception ee) {
			}
		}

		// Finished all operations.

		try {
			// Errors on quit are ignored; the publish still returns true.
			getRemote().quit();
		} catch (Throwable t) {
		}

		return true;
	}

	public void flushResources() throws Exception {
		try {
			// Errors are ignored because the folder may already exist.
			getRemote().mkdir(null, "media");
		} catch (Exception e) {
		}

		Hashtable resourceTable = rm.getResourceTable();

		int counter = 0;

		int progress = 0;
		int max = resourceTable.size();

		if (feedbackMonitor != null) {
			if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled())
				throw (new UserCancelledException());

			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setMaximum(max);
			feedbackMonitor.setProgress(progress);
			feedbackMonitor.setNote(Strings.getDefaultStrings().getString(
				"HTMLWriter.Step2"));
		}

		// If files are already on the server, then do a preliminary check of
		// which files were re-generated since all file transfers have the
		// potential to be an expensive operation.

		boolean ignoreExistingFileCheck = getRemote().isIgnoringExistingFileCheck();

		Hashtable transferTable = new Hashtable();
		int transferBytes = 0;

		// If the files are already on the server, then check to see
		// if any of the files themselves changed.  If they did, they
		// need to be re-written.

		Enumeration e = resourceTable.keys();

		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = resourceTable.get(key);

			// Placeholders are skipped before their old entry is removed, so a previously
			// published placeholder name is deleted from the server.
			if (value == placeHolder) {
				continue;
			}

			if (feedbackMonitor != null) {
				if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled())
					throw (new UserCancelledException());

				progress = counter++;
				feedbackMonitor.setProgress(progress);
			}

			try {
				ResourceWriter writer = (ResourceWriter) value;

				// Required resources are uploaded even when unchanged.
				boolean isRequiredResource = (writer instanceof RemoteResourceWriter) &&
					((RemoteResourceWriter)writer).isRequiredResource();
				String rname = key.toString();
				File resourceFile;

				if (writer instanceof FileResourceWriter) {
					resourceFile = ((FileResourceWriter)writer).getFile();
				} else {
					// Non-file writers are rendered to a temp file so their length and CRC can be
					// measured.
					resourceFile = FileManager.createTempFile();
					resourceFile.createNewFile();

					FileOutputStream out = new FileOutputStream(resourceFile);
					try {
						writer.outputResource(out);
					} finally {
						out.close();
					}
				}

				long length = resourceFile.length();
				long newCRC = -1;

				// Only compute the checksum if the file is less than 56K.
				if (length < 56 * 1024) {
					// Files of 57344 bytes or more keep -1. The comparison below is skipped for
					// them, so a large resource is always re-sent.
					newCRC = MiscIO.getCRC(resourceFile);
				}

				boolean needToWrite = true;

				// Note: If the checksum's are -1, then write the file out regardless.

				// If a checksum is now -1L and it wasn't before then it is
				// possible that we'l still need to write out the file.

				if (!ignoreExistingFileCheck && newCRC != -1 && previousFiles.get(rname) != null) {
					// Compare existing file with existing CRC and FILE_LENGTH.

					FileInfo info = (FileInfo) previousFiles.get(rname);

					long previousCRC = info.file_crc;
					long previousLENGTH = info.file_length;

					needToWrite = ((previousCRC != newCRC) || (previousLENGTH != length));
				}

				// If the file needs to be written out, then add it to a
				// table of files to be transferred.  If an existing
				// file is checked again, then we must remove it from the
				// old files list (make sure we don't delete it).
				// Also add any files the do NOT already exist on the server.
				// Finally, add the file to the list of files written.

				if (isRequiredResource) {
					// Required resources are always added.
					transferTable.put(resourceFile, rname);
					transferBytes += resourceFile.length();
				} else if (needToWrite) {
					// Otherwise transfer, unless the target file already exists.
					transferTable.put(resourceFile, rname);
					transferBytes += resourceFile.length();
				}

				// Always add an entry for written files.
				writtenFiles.put(rname, new FileInfo(newCRC, length));

				// And remove the (potentially modified or deleted) old file.
				if (previousFiles.containsKey(rname)) {
					previousFiles.remove(rname);
				}
			} catch (Exception ex) {
				// A resource failing before writtenFiles.put keeps its old entry, so it is deleted
				// from the server at the end.
				if (ex instanceof UserCancelledException) {
					ex.printStackTrace();
				} else {
					// Error missing resource.
					addNonFatalError(Strings.getDefaultStrings().getString("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage(), ex);
				}
			}
		}

		if (feedbackMonitor != null) {
			if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled())
				throw (new UserCancelledException());

			// Add a listener to the remote output stream.
			remoteOutput.addRemoteListener(listener);

			// From here the progress bar counts bytes, not pages.
			feedbackMonitor.setMaximum(transferBytes);
			feedbackMonitor.setProgress(0);
		}

		Enumeration e2 = transferTable.keys();

		while (e2.hasMoreElements()) {
			try {
				File key = (File) e2.nextElement();
				String value = (String) transferTable.get(key);

				if (feedbackMonitor != null) {
					if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled())
						throw (new UserCancelledException());

					String msg = Strings.getDefaultStrings().getString("HTMLWriter.Step2a");
					msg += " - " + value;
					feedbackMonitor.setNote(msg);

					// Set local variable to indicate where the feedback
					// should pick up from.  We have to do this because
					// of the listener below which is for Remote activity.
					// The listener below only indicates that bytes have
					// been transfered and does not track the original progress
					// bar.  Since we are sharing a progress bar with the rest
					// of the file transfer operation(s), do the simple
					// calculation below.

					listenerStart = feedbackMonitor.getProgress();
				}

				// Missing or unreadable files are reported and skipped; the loop continues.
				if (key.exists() && key.canRead()) {
					remoteOutput.setFilename(value);

					MiscIO.writeFileToOutputStream(key, remoteOutput);

					// Close the stream so no additional bytes are written.
					remoteOutput.close();
				} else {
					addNonFatalError(Strings.getDefaultStrings().getString("HTMLWriter.MissingResourceMessage") + ": " + key.getName(), null);
				}
			} catch (Exception ex) {
				if (ex instanceof UserCancelledException)
					throw ex;
				// Error missing resource.
				addNonFatalError(Strings.getDefaultStrings().getString("HTMLWriter.MissingResourceMessage") + ": " +  ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Checksum and length as stored in the filemap. -1 means not known.
	 */
	class FileInfo {
		long file_crc = -1;
		long file_length = -1;

		public FileInfo(long crc, long length) {
			file_crc = crc;
			file_length = length;
		}
	}

	/**
	 * Progress value when the current file started. The listener adds the reported byte count to
	 * it, e.g. 3000 + 500 gives 3500.
	 */
	int listenerStart = 0;
	RemoteListener listener =
		new RemoteListener() {

			public void logCommand(String cmd) {
			}

			public void logReply(String reply) {
			}

			public void bytesTransferred(long bytes) {
				bytesTransferred(bytes, -1);
			}

			public void bytesTransferred(long bytes, long totalBytes) {
				if (feedbackMonitor != null) {
					// Narrowed to int because the monitor takes an int.
					feedbackMonitor.setProgress((int) (listenerStart + bytes));
				}
			}
		};

	/**
	 * Remote writers don't write files locally
	 * so ignore this request.
	 */
	public URL getIndexURL() {
		// Null makes SitePublisher show the dialog without a view button.
		return null;
	}
}
