package com.t4l.doc;

/**
 * An object that can take on the state of another object of its kind. Undoable
 * actions use this to restore an object from a copy made before the change.
 */
public interface Assignable {
	/**
	 * Copies the state of the given object into this one.
	 */
	public void assign(Object obj);
}
