package com.t4l.doc;

/**
 * Something with changes that can be saved. The WindowManager asks a Saveable
 * whether it is dirty before closing it, and saves it if the user wants.
 */
public interface Saveable {
	/**
	 * Saves this object. Returns whether it was saved.
	 */
	public boolean save() throws Exception;

	/**
	 * Returns whether this object has changes that are not saved yet.
	 */
	public boolean isDirty();
}
