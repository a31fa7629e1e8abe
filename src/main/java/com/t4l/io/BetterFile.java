package com.t4l.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * A File that remembers the answers of the slow questions (exists, isDirectory, canRead, ...)
 * for a moment, so code that asks them many times in a row, for example while drawing a list of
 * files on a network drive, touches the file system once. After CACHE_TIME milliseconds, and
 * after any change made through this object, the file system is asked again.
 */
public class BetterFile extends File {
	private static final long serialVersionUID = 1L;

	/** How long an answer is kept, in milliseconds. */
	public static long CACHE_TIME = 1000;

	private transient long time = -1;
	private transient boolean exists, isDirectory, isFile, canRead, canWrite;
	private transient long length, lastModified;

	public BetterFile(String path) {
		super(path);
	}

	public BetterFile(File parent, String child) {
		super(parent, child);
	}

	public BetterFile(String parent, String child) {
		super(parent, child);
	}

	public BetterFile(File file) {
		super(file.getPath());
	}

	/** The file as a BetterFile (itself if it is one), or null for null. */
	public static BetterFile getBetterFile(File file) {
		if (file == null)
			return null;
		if (file instanceof BetterFile)
			return (BetterFile) file;
		return new BetterFile(file);
	}

	private synchronized void update() {
		long now = System.currentTimeMillis();
		if (time != -1 && now - time < CACHE_TIME && now >= time)
			return;
		exists = super.exists();
		isDirectory = exists && super.isDirectory();
		isFile = exists && super.isFile();
		canRead = exists && super.canRead();
		canWrite = exists && super.canWrite();
		length = exists ? super.length() : 0;
		lastModified = exists ? super.lastModified() : 0;
		time = now;
	}

	/** Makes the next question ask the file system again. */
	public synchronized void reset() {
		time = -1;
	}

	public boolean exists() {
		update();
		return exists;
	}

	public boolean isDirectory() {
		update();
		return isDirectory;
	}

	public boolean isFile() {
		update();
		return isFile;
	}

	public boolean canRead() {
		update();
		return canRead;
	}

	public boolean canWrite() {
		update();
		return canWrite;
	}

	public long length() {
		update();
		return length;
	}

	public long lastModified() {
		update();
		return lastModified;
	}

	public BetterFile getParentFile() {
		String p = getParent();
		return p == null ? null : new BetterFile(p);
	}

	public BetterFile getAbsoluteFile() {
		return new BetterFile(getAbsolutePath());
	}

	public BetterFile getCanonicalFile() throws IOException {
		return new BetterFile(getCanonicalPath());
	}

	public BetterFile[] listFiles() {
		return wrap(super.listFiles());
	}

	public BetterFile[] listFiles(FileFilter filter) {
		return wrap(super.listFiles(filter));
	}

	public BetterFile[] listFiles(FilenameFilter filter) {
		return wrap(super.listFiles(filter));
	}

	private static BetterFile[] wrap(File[] files) {
		if (files == null)
			return null;
		BetterFile[] b = new BetterFile[files.length];
		for (int i = 0; i < files.length; i++)
			b[i] = new BetterFile(files[i]);
		return b;
	}

	public boolean delete() {
		reset();
		return super.delete();
	}

	public boolean renameTo(File dest) {
		reset();
		if (dest instanceof BetterFile)
			((BetterFile) dest).reset();
		return super.renameTo(dest);
	}

	public boolean mkdir() {
		reset();
		return super.mkdir();
	}

	public boolean mkdirs() {
		reset();
		return super.mkdirs();
	}

	public boolean createNewFile() throws IOException {
		reset();
		return super.createNewFile();
	}

	public boolean setLastModified(long time) {
		reset();
		return super.setLastModified(time);
	}

	public boolean setReadOnly() {
		reset();
		return super.setReadOnly();
	}
}
