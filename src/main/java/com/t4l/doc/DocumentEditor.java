package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.prefs.PreferenceManager;

import javax.swing.JFrame;

/**
 * A Document Editor edits one document. It owns the document's selection,
 * its undo history (an ActionManager) and its preferences, and it belongs to a
 * DocumentManager.
 * <p>
 * Other objects may store values on the editor with <code>set()</code> and
 * read them back with <code>get()</code>; a value that the editor does not
 * hold is looked up in its DocumentManager.
 */
public interface DocumentEditor extends Saveable {
	/**
	 * Returns the value stored under the key, or <code>defaultValue</code>.
	 */
	public Object get(Object key, Object defaultValue);

	/**
	 * Stores a value under the key. A null value removes the key.
	 */
	public void set(Object key, Object value);

	public ActionManager getActionManager();

	public DocumentManager getDocumentManager();

	public PreferenceManager getPreferenceManager();

	public Repaintable getRepaintable();

	/**
	 * Returns the frame this document is shown in.
	 */
	public JFrame getRootFrame();

	public SelectionModel getSelectionModel();

	/**
	 * Returns whether the document was modified since it was last saved.
	 */
	public boolean isDirty();

	/**
	 * Saves the document. Returns whether it was saved.
	 */
	public boolean save();

	/**
	 * Returns the name of the document.
	 */
	public String getName();
}
