package com.t4l.doc;

import java.io.File;

/**
 * A recently opened file and the time (in milliseconds) it was opened.
 *
 * @see RecentDocumentMenu
 */
public class FileEntry {
	public final File file;
	public final long date;

	public FileEntry(File file, long date) {
		this.file = file;
		this.date = date;
	}

	public String toString() {
		return "FileEntry[ " + file + ", " + date + " ]";
	}
}
