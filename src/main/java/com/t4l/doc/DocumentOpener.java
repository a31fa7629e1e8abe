package com.t4l.doc;

import java.io.File;

/**
 * Opens files handed to the application from outside: by the operating system,
 * the recent documents menu or a second launch.
 *
 * @see OpenDocumentManager
 * @see RecentDocumentMenu
 */
public interface DocumentOpener {
	/**
	 * File names that are never opened as documents, compared ignoring case.
	 */
	public static final String[] ignorableNames = new String[] { ".DS_Store" };

	public void openDocument(File file);
}
