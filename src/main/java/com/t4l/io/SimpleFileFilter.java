package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Makes a FilenameFilter usable in a file chooser, under the given description. Folders are
 * always shown, so the user can move through them.
 */
public class SimpleFileFilter extends FileFilter implements FilenameFilter {

	FilenameFilter filter;
	String description;

	public SimpleFileFilter(FilenameFilter filter, String description) {
		this.filter = filter;
		this.description = description;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		return filter.accept(f.getParentFile(), f.getName());
	}

	public boolean accept(File dir, String name) {
		return filter.accept(dir, name);
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return filter.toString();
	}
}
