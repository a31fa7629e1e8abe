package com.t4l.doc;

import com.t4l.action.Action;

import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * A Document Manager holds the documents (DocumentEditors) open in one frame,
 * and which of them is selected.
 * <p>
 * ChangeListeners are told when the selected document changes. ActionListeners
 * are told of every action performed, undone or redone in any of its
 * documents; the event's source is the Action.
 * <p>
 * Values stored with <code>set()</code> are shared by all its documents: a
 * DocumentEditor looks up here the keys it does not hold itself.
 */
public interface DocumentManager {
	public int getDocumentEditorCount();

	public DocumentEditor getDocumentEditor(int index);

	public boolean containsDocumentEditor(DocumentEditor docEditor);

	/**
	 * Returns the selected document, or null.
	 */
	public DocumentEditor getSelectedDocumentEditor();

	/**
	 * Returns the index of the selected document, or -1.
	 */
	public int getSelectedDocumentEditorIndex();

	/**
	 * Selects the given document; null clears the selection. A document that
	 * this manager does not hold is ignored.
	 */
	public void setSelectedDocumentEditor(DocumentEditor docEditor);

	public void setSelectedDocumentEditor(int index);

	public void addChangeListener(ChangeListener l);

	public void removeChangeListener(ChangeListener l);

	public void addActionListener(ActionListener l);

	public void removeActionListener(ActionListener l);

	/**
	 * Returns the value stored under the key, or <code>defaultValue</code>.
	 */
	public Object get(Object key, Object defaultValue);

	/**
	 * Stores a value under the key. A null value removes the key.
	 */
	public void set(Object key, Object value);

	/**
	 * Returns the frame the documents are shown in.
	 */
	public JFrame getRootFrame();

	/**
	 * Records a point (in screen coordinates of the canvas panel) where the user
	 * asked for something to be placed, such as a library item dropped or
	 * double-clicked. It is taken back with <code>takeMousePoint()</code>.
	 */
	public void addMousePoint(Point2D p);

	/**
	 * Removes and returns the oldest point recorded by
	 * <code>addMousePoint()</code>, or null if there is none.
	 */
	public Point2D takeMousePoint();

	/**
	 * Performs the action through the ActionManager of its document (or of the
	 * selected document if the action has none), so it can be undone.
	 */
	public void addActionToQueue(Action action);

	/**
	 * Redraws the selected document after its objects were changed directly.
	 */
	public void updateUI();
}
