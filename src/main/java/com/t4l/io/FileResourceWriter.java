/*
 * Writes a file's bytes to a stream on request, and throws an IOException naming the file when it
 * is missing or unreadable.
 */
package com.t4l.io;

import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Outputs a file resource when asked. */
public class FileResourceWriter implements ResourceWriter {

	File file;
	/**
	 * Prefix for that exception's message; the two-argument constructor replaces it.
	 */
	String err = Strings.getDefaultStrings().getString("FileResourceWriter.MissingFile");

	public FileResourceWriter(File file) {
		this.file = file;
	}

	public FileResourceWriter(File file, String err) {
		this.file = file;
		this.err = err;
	}

	public File getFile() {
		return file;
	}

	public void outputResource(OutputStream out) throws IOException {
		if (!file.exists() || !file.canRead())
			throw new IOException(err + " \"" + file + "\"");

		MiscIO.writeFileToOutputStream(file, out);
		return;
	}

	public boolean isComparable() {
		return true;
	}
}
