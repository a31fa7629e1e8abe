package com.t4l.io;

import java.io.File;
import java.io.IOException;

/**
 * Something that is kept in a file and can be saved to it and reverted from it.
 */
public interface FileSaveable {
	/** Saves, asking for a file if needed. Returns whether it was saved. */
	public boolean save();

	/** Writes the file. Returns whether it was written. */
	public boolean saveFile() throws IOException;

	/** Throws away the changes since the last save. */
	public void revertFile() throws IOException;

	/** The file it was last saved to or opened from, or null. */
	public File getSavedFile();

	public void setSavedFile(File file);
}
