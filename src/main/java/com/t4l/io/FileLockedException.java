package com.t4l.io;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when a file can't be read because another program holds a lock on it.
 */
public class FileLockedException extends IOException {
	private static final long serialVersionUID = 1L;

	File file;

	public FileLockedException(File file) {
		super("The file \"" + file.getName() + "\" is locked by another program.");
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
