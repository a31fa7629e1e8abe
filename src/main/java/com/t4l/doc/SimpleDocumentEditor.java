package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;

import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * The basic DocumentEditor: it holds the document's DocumentManager,
 * SelectionModel, ActionManager, PreferenceManager and Repaintable, and a
 * table of values. The document is dirty when its ActionManager says so.
 * Subclasses supply the name of the document and how it is saved.
 */
public abstract class SimpleDocumentEditor implements DocumentEditor {
	protected DocumentManager docManager;
	protected SelectionModel selectionModel;
	protected ActionManager actionManager;
	protected PreferenceManager preferences;
	protected Repaintable repaintable;
	Hashtable properties = new Hashtable();

	public SimpleDocumentEditor(DocumentManager manager, SelectionModel selectionModel, ActionManager actionManager, PreferenceManager preferences, Repaintable repaintable) {
		this.docManager = manager;
		this.selectionModel = selectionModel;
		this.actionManager = actionManager;
		this.preferences = preferences;
		this.repaintable = repaintable;
	}

	public DocumentManager getDocumentManager() {
		return docManager;
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public ActionManager getActionManager() {
		return actionManager;
	}

	public PreferenceManager getPreferenceManager() {
		return preferences;
	}

	public Repaintable getRepaintable() {
		return repaintable;
	}

	public void setRepaintable(Repaintable repaintable) {
		this.repaintable = repaintable;
	}

	public JFrame getRootFrame() {
		if (docManager == null) {
			return null;
		}
		return docManager.getRootFrame();
	}

	public boolean isDirty() {
		if (actionManager == null) {
			return false;
		}
		return actionManager.isDirty();
	}

	/**
	 * Returns the value stored under the key in this editor, else the value
	 * its DocumentManager holds under the key, else <code>defaultValue</code>.
	 */
	public Object get(Object key, Object defaultValue) {
		Object value = (key == null) ? null : properties.get(key);
		if (value != null) {
			return value;
		}
		if (docManager != null) {
			return docManager.get(key, defaultValue);
		}
		return defaultValue;
	}

	public void set(Object key, Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	/**
	 * Returns this editor to an empty, unmodified state: the undo history and
	 * the selection are cleared.
	 */
	public void reset() {
		if (actionManager != null) {
			actionManager.reset();
		}
		if (selectionModel != null) {
			selectionModel.setSelection(new DocumentNode[0]);
		}
	}

	/**
	 * Called when the document is closed: the undo history and the stored
	 * values are dropped.
	 */
	public void release() {
		if (actionManager != null) {
			actionManager.reset();
		}
		properties.clear();
	}
}
