package com.t4l.datatransfer;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Vector;

/**	Wraps a url into an object that can be transferred.  When requested, it 
	returns the contents of the url as an inputStream.
*/
public class URLTransferable implements Transferable, ClipboardOwner {

	URL url;
	String mimeType;
	HashSet set;
	DataFlavor inputStreamFlavor;
	/**
	 * Stays null if the flavor cannot be built, because the exception is swallowed.
	 */
	public static DataFlavor javaURLListFlavor;
	static {
		try {
			javaURLListFlavor = new DataFlavor(
					"application/x-java-url-list; class=java.util.List", 
					null);
		} catch (Exception e1) {
		}

	}
	/**
	 * Copied from the static field, which the static block has already set by the time any
	 * instance is created.
	 */
	DataFlavor listFlavor = javaURLListFlavor;
	boolean deleteWhenFinished;
	File localDownload;
	FeedbackPanel monitor;

	/**	Wraps the url in an object that can be transferred.
		@param url	The url whose contents will be transferred.
		@param mimeType	Specifies the mime type of the url.  If this 
			parameter is <code>null</code>, the url's mime type will be 
			determined from the file name.
		@param deleteFileWhenFinished	If <code>true</code>, and if the url 
			will be downloaded to the local machine before it is transferred, 
			the downloaded version will be deleted as soon as the url is 
			transferred (which can occur if the system clipboard loses the 
			url).
	*/
	public URLTransferable(URL url, String mimeType, 
			boolean deleteFileWhenFinished) {
		deleteWhenFinished = deleteFileWhenFinished;
		this.url = url;
		this.mimeType = mimeType;
		// A null mimeType falls back to a type chosen from the file part of the url.
		if (this.mimeType == null)
			this.mimeType = MimeTypes.getMimeType(url.getFile());
		set = new HashSet();
		try {
			inputStreamFlavor = new DataFlavor(this.mimeType);
			set.add(inputStreamFlavor);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		set.add(listFlavor);
	}

	/**	Set by <code>lostOwnership()</code>.  Used to stop any pending downloads.
	*/
	volatile boolean stopDownload = false;
	/**	Runnable used for downloading the url, if appropriate.
	*/
	Runnable downloadRunnable = new Runnable() {
		public void run() {
			// Runs at most once to completion: after a successful download localDownload is set
			// and later runs do nothing. After a failure or stop it stays null, so a later run
			// downloads again.
			if (localDownload == null) {
				InputStream in = null;
				OutputStream out = null;
				File destination = null;
				try {
					String urlText = url.toString();
					String suffix = "";
					String root = "";

					if (urlText.length() > 5 && urlText.lastIndexOf(".") >
							urlText.lastIndexOf("/")) {
						suffix = urlText.substring(urlText.lastIndexOf("."));
						urlText = urlText.substring(0, urlText.length() - 
								suffix.length());
					}
					if (urlText.indexOf("/") != -1)
						root = urlText.substring(urlText.lastIndexOf("/") + 
								1);
					else
						root = urlText;
					//	Get the suffix.  For example, ".jpg".
					String file = url.getFile();
					root = MiscIO.getFileNameWithoutSuffix(root);
					suffix = MiscIO.getSuffix(file);
					// Drops '%' so percent-escapes in the url do not carry into the temp file
					// name.
					root = MiscIO.replaceText(root, "%", "");
					destination = FileManager.createTempFile(null, root, 
							suffix, true);
					destination.createNewFile();
					out = new FileOutputStream(destination);

					in = null;
					URLConnection connection = url.openConnection();
					// getContentLength returns -1 when the length is unknown; progress is then
					// shown as indeterminate.
					int approxSize = connection.getContentLength();
					in = connection.getInputStream();

					byte [] temporaryWriteBuffer = new byte[1024];
					int numBytes = 0;
					long totalBytes = 0;
					long startTime = System.currentTimeMillis();
					if (monitor != null)
						monitor.setNote(Strings.getDefaultStrings().getString(
								"IO.DownloadingFileMessage"));

					while (numBytes != -1) {
						// stopDownload is set by lostOwnership. It is only checked between reads,
						// so a read already blocked is not interrupted. Returning here leaves
						// localDownload unset.
						if (stopDownload) {
							if (out != null)
								out.close();
							if (in != null)
								in.close();
							if (monitor != null)
								monitor.cancel();
							return;
						}

						// startTime is reset after every chunk (see below), so this limit applies
						// to a stall between reads, not to the whole download.
						long waitTime = MiscIO.TIME_THRESHOLD;
						if (System.currentTimeMillis() - startTime > waitTime) {
							System.err.println("MiscIO: A file took over " +
									(System.currentTimeMillis() - startTime) +
									" ms to load.  " + "I was told to stop " +
									"waiting at " + waitTime + " ms.  " +
									"Download aborted.");
							if (out != null)
								out.close();
							if (in != null)
								in.close();
							if (monitor != null)
								monitor.cancel();
							return;
						}

						numBytes = in.read(temporaryWriteBuffer);
						if (numBytes != -1) {
							out.write(temporaryWriteBuffer, 0, numBytes);
							startTime = System.currentTimeMillis();
							totalBytes += numBytes;
						}
						if (monitor != null) {
							monitor.setNote(Strings.getDefaultStrings().
									getString("IO.DownloadingFileMessage"));
							if (approxSize > 0) {
								monitor.setIndeterminate(false);
								// Total KB is rounded up and the done count rounded down. For
								// example, 1500 of 2000 bytes shows "1 / 2 KB".
								monitor.getProgressBar().setString(
										(totalBytes / 1024) + " / " + 
										((1023 + approxSize) / 1024) + " KB");
								// Multiplied in long before dividing. For example, 512 of 2048
								// bytes gives 25.
								monitor.setProgress((int)(totalBytes * 100 / 
										approxSize));
							} else {
								monitor.setIndeterminate(true);
							}
							// Cancelling the monitor throws, and the catch below leaves
							// localDownload null.
							if (monitor.isDone())
								throw new UserCancelledException();
							if (monitor.isCancelled())
								throw new UserCancelledException();
						}
					}
				} catch (Exception ex) {
					// On any failure localDownload stays null, so getTransferData reads the url
					// directly instead.
					destination = null;
					ErrorManager.println(ex);
				} finally {
					// in or out may still be null if the failure came before they were opened;
					// that exception is swallowed too.
					try {
						in.close();
					} catch (Exception e) {
					}

					try {
						out.close();
					} catch (Exception e) {
					}

				}
				localDownload = destination;
				if (monitor != null)
					monitor.finish();
			}
		}
	};
	
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		// Each call returns a new stream, which the caller must close. The local copy is preferred
		// when one exists.
		if (flavor.equals(inputStreamFlavor)) {
			try {
				if (localDownload != null)
					return new FileInputStream(localDownload);
				return url.openConnection().getInputStream();
			} catch (IOException e) {
				// The IOException is rethrown with the url in its message and the original as
				// its cause.
				throw new IOException("The url \"" + url + "\" could not" +
						" be read.", e);
			}
		} else if (flavor.equals(listFlavor)) {
			// The single element is a File when a local copy exists and a URL otherwise.
			Vector list = new Vector();
			if (localDownload != null)
				list.add(localDownload);
			else
				list.add(url);
			return list;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] dfArray = (DataFlavor[]) set.toArray(new DataFlavor[
				set.size()]);
		return dfArray;
	}

	public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
		return set.contains(dataFlavor);
	}

	/**
	 * The local copy is deleted only when deleteWhenFinished is true. stopDownload is set either
	 * way and ends a running download at its next loop check.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		if (deleteWhenFinished) {
			if (localDownload != null)
				localDownload.delete();
		}

		stopDownload = true;
	}

}
