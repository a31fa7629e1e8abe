/*
 * Accepts a file when at least one of its name filters accepts it, asking them in array order and
 * stopping at the first yes; null entries are skipped, and an empty array accepts nothing. The
 * File form splits the file into parent folder and name and runs the same check, so file choosers,
 * listFiles and FileDialog all get one answer.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts a file when any of its filters accepts it. Like SuffixFileFilter it serves
 * JFileChooser, File.listFiles and AWT FileDialog.
 */
public class CombinedFilenameFilter extends FileFilter implements java.io.FileFilter, FilenameFilter {

	/**
	 * Kept as passed in, not copied, so later changes to the caller's array change what is
	 * accepted.
	 */
	FilenameFilter[] array;
	String description;

	public CombinedFilenameFilter(FilenameFilter[] filters, String description) {
		this.array = filters;
		this.description = description;
	}

	public CombinedFilenameFilter(FilenameFilter f1, FilenameFilter f2, String description) {
		this(new FilenameFilter[] { f1, f2 }, description);
	}

	public CombinedFilenameFilter(FilenameFilter f1, FilenameFilter f2, FilenameFilter f3, String description) {
		this(new FilenameFilter[] { f1, f2, f3 }, description);
	}

	public CombinedFilenameFilter(FilenameFilter f1, FilenameFilter f2, FilenameFilter f3, FilenameFilter f4, String description) {
		this(new FilenameFilter[] { f1, f2, f3, f4 }, description);
	}

	public CombinedFilenameFilter(FilenameFilter f1, FilenameFilter f2, FilenameFilter f3, FilenameFilter f4, FilenameFilter f5,
			String description) {
		this(new FilenameFilter[] { f1, f2, f3, f4, f5 }, description);
	}

	public boolean accept(File dir, String name) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null && array[i].accept(dir, name))
				return true;
		}
		return false;
	}

	public boolean accept(File f) {
		// Folders get no special pass here, unlike SimpleFileFilter.
		return accept(f.getParentFile(), f.getName());
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return "CombinedFilenameFilter[" + description + "]";
	}
}
