package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a document as zipped XML (see XMLZipInputStream for the format): the header, then a ZIP
 * archive with the preview images, the document's XML and the other resources that the XML
 * refers to.
 */
public class XMLZipWriter {

	/** The file that is written. */
	public File file;

	XMLDocumentWrapper document;
	boolean safely;
	FileLock lock;
	FeedbackMonitor monitor;

	/**
	 * Writes the document safely (see below) into the file.
	 */
	public XMLZipWriter(File file, XMLDocumentWrapper document) {
		this(file, document, true, null);
	}

	/**
	 * @param safely whether the document is first written to a temporary file and copied over
	 * the destination only when it is complete, so a failed or cancelled save leaves the old file
	 * as it was. Otherwise the destination is written directly.
	 */
	public XMLZipWriter(File file, XMLDocumentWrapper document, boolean safely) {
		this(file, document, safely, null);
	}

	/**
	 * @param lock a lock this program holds on the destination, or null. The new content is
	 * written through the lock's channel, which keeps the lock.
	 */
	public XMLZipWriter(File file, XMLDocumentWrapper document, boolean safely, FileLock lock) {
		this.file = file;
		this.document = document;
		this.safely = safely;
		this.lock = lock;
	}

	/** Shows the progress and lets the user cancel, or null. */
	public void setFeedbackMonitor(FeedbackMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * Writes the document.
	 *
	 * @throws UserCancelledException if the monitor was cancelled
	 */
	public void run() throws IOException {
		ZipResourceManager rm = new ZipResourceManager();

		// The XML is made first: it hands the resources to rm.
		checkCancelled();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(xml, false, "UTF-8");
		document.outputXML(ps, rm);
		ps.flush();
		if (ps.checkError())
			throw new IOException("Unable to write the XML of \"" + file.getName() + "\"");

		File target = file;
		boolean copy = safely || isLockUsable();
		if (copy)
			target = FileManager.createTempFile(null, "save", "tmp", true);

		boolean done = false;
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
			try {
				out.write(XMLZipInputStream.HEADER);
				ZipOutputStream zip = new ZipOutputStream(out);

				Vector names = rm.getOrderedNames();
				int total = names.size() + 1;
				if (monitor != null) {
					monitor.setIndeterminate(false);
					monitor.setMaximum(total);
					monitor.setProgress(0);
				}
				int ctr = 0;
				boolean xmlWritten = false;
				for (int i = 0; i <= names.size(); i++) {
					checkCancelled();
					// The XML follows the previews, ahead of the other resources.
					boolean isPreview = i < names.size() && isPreview((String) names.get(i));
					if (!xmlWritten && !isPreview) {
						zip.putNextEntry(new ZipEntry(XMLZipReader.DOCUMENT_ENTRY));
						xml.writeTo(zip);
						zip.closeEntry();
						xmlWritten = true;
						setProgress(++ctr);
					}
					if (i == names.size())
						break;
					String name = (String) names.get(i);
					ResourceWriter writer = rm.getWriter(name);
					if (writer == null)
						continue;
					zip.putNextEntry(new ZipEntry(name));
					writer.outputResource(new NonClosingOutputStream(zip));
					zip.closeEntry();
					setProgress(++ctr);
				}
				zip.finish();
				out.flush();
			} finally {
				out.close();
			}
			if (copy)
				copyToDestination(target);
			done = true;
		} finally {
			if (copy)
				target.delete();
			else if (!done)
				System.err.println("XMLZipWriter: \"" + file + "\" was not completely written.");
		}
	}

	private boolean isLockUsable() {
		return lock != null && lock.isValid() && lock.channel() instanceof FileChannel;
	}

	private void copyToDestination(File source) throws IOException {
		if (isLockUsable()) {
			FileChannel channel = lock.channel();
			try {
				FileInputStream in = new FileInputStream(source);
				try {
					FileChannel from = in.getChannel();
					long size = from.size();
					long pos = 0;
					channel.position(0);
					while (pos < size) {
						pos += from.transferTo(pos, size - pos, channel);
					}
					channel.truncate(size);
					channel.force(true);
				} finally {
					in.close();
				}
				return;
			} catch (NonWritableChannelException e) {
				// a read-only lock (a template): write the file the usual way
				lock.release();
			}
		}
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[65536];
				int k;
				while ((k = in.read(buffer)) != -1)
					out.write(buffer, 0, k);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static boolean isPreview(String name) {
		return name.toLowerCase().indexOf("preview") != -1;
	}

	private void checkCancelled() {
		if (monitor != null && monitor.isCancelled())
			throw new UserCancelledException();
	}

	private void setProgress(int i) {
		if (monitor != null)
			monitor.setProgress(i);
	}

	/**
	 * Keeps the resources until the archive is written. Names are unique, and never the name of
	 * the XML entry.
	 */
	static class ZipResourceManager implements ResourceManager {
		private static long idCtr = 0;
		private final long id;
		private final Vector names = new Vector();
		private final Hashtable writers = new Hashtable();

		ZipResourceManager() {
			synchronized (ZipResourceManager.class) {
				id = idCtr++;
			}
			names.add(XMLZipReader.DOCUMENT_ENTRY);
		}

		public long getID() {
			return id;
		}

		public synchronized String addUniqueResource(String resourceName, ResourceWriter writer) {
			String name = resourceName == null || resourceName.length() == 0 ? "resource" : resourceName;
			if (names.contains(name)) {
				int dot = name.lastIndexOf('.');
				String root = dot > 0 ? name.substring(0, dot) : name;
				String suffix = dot > 0 ? name.substring(dot) : "";
				int ctr = 2;
				while (names.contains(root + ctr + suffix))
					ctr++;
				name = root + ctr + suffix;
			}
			names.add(name);
			if (writer != null)
				writers.put(name, writer);
			return name;
		}

		ResourceWriter getWriter(String name) {
			return (ResourceWriter) writers.get(name);
		}

		/** The resource names, previews first, each group in the order added. */
		synchronized Vector getOrderedNames() {
			Vector v = new Vector();
			for (int pass = 0; pass < 2; pass++) {
				for (int i = 1; i < names.size(); i++) {
					String name = (String) names.get(i);
					if (isPreview(name) == (pass == 0))
						v.add(name);
				}
			}
			return v;
		}
	}

	/** Lets a resource writer close its stream without closing the archive. */
	static class NonClosingOutputStream extends java.io.FilterOutputStream {
		NonClosingOutputStream(OutputStream out) {
			super(out);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		public void close() throws IOException {
			flush();
		}
	}
}
