package com.t4l.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts a file when any of its filters accepts it.
 */
public class CombinedFileFilter extends FileFilter {

	FileFilter[] array;
	String description;

	public CombinedFileFilter(FileFilter[] filters, String description) {
		this.array = filters;
		this.description = description;
	}

	public boolean accept(File f) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null && array[i].accept(f))
				return true;
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
