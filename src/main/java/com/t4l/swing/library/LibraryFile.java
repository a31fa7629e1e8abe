package com.t4l.swing.library;

import java.io.File;

/**
 * A file dragged out of the library. It is the same file, and it also
 * carries the name the library showed for it.
 */
public class LibraryFile extends File
{
	String libraryName;

	public LibraryFile(File file, String libraryName)
	{
		super(file.getPath());
		this.libraryName = libraryName;
	}

	/**
	 * The name the library showed for this file, e.g. from index.properties.
	 */
	public String getLibraryName()
	{
		return libraryName;
	}
}
