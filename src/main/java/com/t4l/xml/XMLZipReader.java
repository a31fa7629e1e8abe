package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.io.FileLockedException;
import com.t4l.io.FileManager;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a document written by XMLZipWriter (see XMLZipInputStream for the format). The
 * document's XML becomes a tree of XMLTags, and every other entry is copied to a temporary file;
 * resourceMap maps each entry name to the URL of its file.
 */
public class XMLZipReader {
	/** The name of the entry that holds the document's XML. */
	public static final String DOCUMENT_ENTRY = "document.xml";

	/** The resources of the document: entry name to the URL of a temporary copy. */
	public Hashtable resourceMap = new Hashtable();

	File file;
	URL url;
	AuthenticatingURL authenticatingURL;
	InputStream stream;
	long length;
	FeedbackMonitor monitor;
	String[] skippedEntries;
	boolean checkLock;
	boolean resolveFiles;
	Cancellable cancellable;

	XMLTag mainTag;

	/**
	 * @param file the document
	 * @param monitor shows the progress, or null
	 * @param skippedEntries entries that are not read, by name or by name without the suffix
	 * ("preview" skips "preview.png"), or null
	 * @param resolveFiles whether files the document links to that are no longer at their stored
	 * path are looked for by name in the document's folder
	 * @param cancellable stops the reading when cancelled, or null
	 */
	public XMLZipReader(File file, FeedbackMonitor monitor, String[] skippedEntries, boolean resolveFiles, Cancellable cancellable) {
		this(file, monitor, false, skippedEntries, resolveFiles, cancellable);
	}

	/**
	 * @param checkLock whether a file locked by another program is refused with a
	 * FileLockedException before it is read
	 */
	public XMLZipReader(File file, FeedbackMonitor monitor, boolean checkLock, String[] skippedEntries, boolean resolveFiles,
			Cancellable cancellable) {
		this.file = file;
		this.length = file.length();
		this.monitor = monitor;
		this.checkLock = checkLock;
		this.skippedEntries = skippedEntries;
		this.resolveFiles = resolveFiles;
		this.cancellable = cancellable;
	}

	/**
	 * @param length the length of the document if known, or -1
	 */
	public XMLZipReader(URL url, long length, FeedbackMonitor monitor, String[] skippedEntries, Cancellable cancellable) {
		this.url = url;
		this.length = length;
		this.monitor = monitor;
		this.skippedEntries = skippedEntries;
		this.cancellable = cancellable;
	}

	/**
	 * Reads the document from a URL that may need the proxy or a login.
	 *
	 * @param length the length of the document if known, or -1
	 */
	public XMLZipReader(AuthenticatingURL url, long length, FeedbackMonitor monitor, String[] skippedEntries, Cancellable cancellable) {
		this.authenticatingURL = url;
		this.length = length;
		this.monitor = monitor;
		this.skippedEntries = skippedEntries;
		this.cancellable = cancellable;
	}

	/**
	 * Reads the document from a stream, which is not closed.
	 *
	 * @param length the length of the document if known, or -1
	 */
	public XMLZipReader(InputStream in, long length, FeedbackMonitor monitor, String[] skippedEntries, Cancellable cancellable) {
		this.stream = in;
		this.length = length;
		this.monitor = monitor;
		this.skippedEntries = skippedEntries;
		this.cancellable = cancellable;
	}

	/**
	 * The root of the XML tree (see XMLParser.getTags), or null if no XML was read. After a read
	 * that failed part way this holds whatever could be read.
	 */
	public XMLTag getMainTag() {
		return mainTag;
	}

	/**
	 * Reads the document.
	 *
	 * @return a CRC32 checksum of the bytes read
	 */
	public long read() throws IOException {
		if (checkLock && file != null)
			checkLock(file);

		InputStream raw;
		if (file != null)
			raw = new FileInputStream(file);
		else if (url != null)
			raw = url.openStream();
		else if (authenticatingURL != null)
			raw = authenticatingURL.openStream();
		else
			raw = stream;

		CRC32 crc = new CRC32();
		CountingInputStream counter = new CountingInputStream(new BufferedInputStream(raw));
		CheckedInputStream checked = new CheckedInputStream(counter, crc);
		File xmlFile = null;
		File firstXMLFile = null;
		try {
			ZipInputStream zip = new ZipInputStream(new XMLZipInputStream(checked));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				checkCancelled();
				String name = entry.getName();
				if (entry.isDirectory() || isSkipped(name)) {
					zip.closeEntry();
					continue;
				}
				File f = createFile(name);
				OutputStream out = new FileOutputStream(f);
				try {
					byte[] buffer = new byte[8192];
					int k;
					while ((k = zip.read(buffer)) != -1) {
						out.write(buffer, 0, k);
						showProgress(counter.count);
					}
				} finally {
					out.close();
				}
				zip.closeEntry();
				if (name.equals(DOCUMENT_ENTRY)) {
					xmlFile = f;
					// the tree is there before the resources that follow, in case those are damaged
					mainTag = parse(xmlFile);
				} else {
					if (firstXMLFile == null && name.toLowerCase().endsWith(".xml"))
						firstXMLFile = f;
					resourceMap.put(name, f.toURI().toURL());
				}
			}
			// The rest (the archive's directory) counts toward the checksum.
			byte[] buffer = new byte[8192];
			while (checked.read(buffer) != -1) {
			}
		} finally {
			if (raw != stream)
				raw.close();
			if (authenticatingURL != null)
				authenticatingURL.close();
			if (mainTag == null && firstXMLFile != null) {
				// an archive from elsewhere, whose XML has another name
				mainTag = parse(firstXMLFile);
			}
		}
		return crc.getValue();
	}

	private XMLTag parse(File f) throws IOException {
		XMLTag tag = new XMLParser(f).getTags();
		if (resolveFiles && file != null)
			resolveFiles(tag, file.getAbsoluteFile().getParentFile());
		return tag;
	}

	/**
	 * Points &lt;file&gt; values whose file is gone to a file of the same name in the given folder,
	 * if there is one.
	 */
	private static void resolveFiles(XMLTag tag, File folder) {
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			if (t.getName().equalsIgnoreCase("file") && t.getTagCount() == 0) {
				String path = t.getValue();
				if (path != null && path.length() > 0 && !new File(path).exists()) {
					String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
					File f = new File(folder, name);
					if (name.length() > 0 && f.exists()) {
						t.children.clear();
						t.add(f.getAbsolutePath());
					}
				}
			} else {
				resolveFiles(t, folder);
			}
		}
	}

	private static void checkLock(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			FileLock lock = raf.getChannel().tryLock(0, Long.MAX_VALUE, true);
			if (lock == null)
				throw new FileLockedException(file);
			lock.release();
		} catch (OverlappingFileLockException e) {
			// this program holds the lock itself, and may read the file
		} catch (IOException e) {
			if (e instanceof FileLockedException)
				throw e;
			// a file system without locks
		} finally {
			raf.close();
		}
	}

	private boolean isSkipped(String name) {
		if (skippedEntries == null)
			return false;
		int dot = name.lastIndexOf('.');
		String root = dot > 0 ? name.substring(0, dot) : name;
		for (int i = 0; i < skippedEntries.length; i++) {
			if (name.equals(skippedEntries[i]) || root.equals(skippedEntries[i]))
				return true;
		}
		return false;
	}

	private static File createFile(String name) throws IOException {
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String prefix = dot > 0 ? name.substring(0, dot) : name;
		String suffix = dot > 0 ? name.substring(dot + 1) : null;
		return FileManager.createTempFile(null, prefix, suffix, true);
	}

	private void checkCancelled() {
		if ((cancellable != null && cancellable.isCancelled()) || (monitor != null && monitor.isCancelled()))
			throw new UserCancelledException();
	}

	private void showProgress(long bytes) {
		if (monitor == null || length <= 0)
			return;
		if (monitor.isIndeterminate())
			monitor.setIndeterminate(false);
		if (monitor.getMaximum() != 1000)
			monitor.setMaximum(1000);
		monitor.setProgress((int) Math.min(1000, bytes * 1000 / length));
	}

	static class CountingInputStream extends FilterInputStream {
		long count = 0;

		CountingInputStream(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			int k = super.read();
			if (k != -1)
				count++;
			return k;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int k = super.read(b, off, len);
			if (k > 0)
				count += k;
			return k;
		}

		public long skip(long n) throws IOException {
			long k = super.skip(n);
			count += k;
			return k;
		}
	}
}
