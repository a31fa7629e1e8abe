/*
 * Keeps the documents of one frame in a DefaultListModel and tracks which one is selected. A
 * selection change fires the ChangeListeners. Each added document's ActionManager gets an
 * ActionRelay, which forwards that document's action events to this manager's ActionListeners
 * while the document is still in the list. The manager also holds a key-value table that its
 * documents fall back on. It keeps a first-in, first-out queue of mouse points, and sends queued
 * actions to the owning document's ActionManager.
 */
package com.t4l.doc;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;

/**
 * The DocumentManager of an ApplicationFrame. The documents are kept in a list
 * model, so adding or removing one notifies the list's ListDataListeners.
 */
public class SimpleDocumentManager implements MutableDocumentManager {
	ApplicationFrame frame;
	DefaultListModel list = new DefaultListModel();
	/**
	 * Either null or an element of list: setSelectedDocumentEditor rejects editors not in the
	 * list, and removeDocumentEditor moves the selection off a removed editor.
	 */
	DocumentEditor selectedEditor = null;
	Vector changeListeners = new Vector();
	Vector actionListeners = new Vector();
	Hashtable properties = new Hashtable();
	Vector mousePoints = new Vector();
	/** The listener registered with each document's ActionManager, by document. */
	Hashtable actionRelays = new Hashtable();

	public SimpleDocumentManager(ApplicationFrame frame) {
		this.frame = frame;
	}

	/**
	 * @param capacity the number of documents the list makes room for at first.
	 */
	public SimpleDocumentManager(ApplicationFrame frame, int capacity) {
		this(frame);
		list.ensureCapacity(capacity);
	}

	/**
	 * Returns the list of documents. It must not be changed directly.
	 */
	public ListModel getList() {
		return list;
	}

	public int getDocumentEditorCount() {
		return list.size();
	}

	public DocumentEditor getDocumentEditor(int index) {
		return (DocumentEditor) list.get(index);
	}

	public boolean containsDocumentEditor(DocumentEditor docEditor) {
		return docEditor != null && list.contains(docEditor);
	}

	public DocumentEditor getSelectedDocumentEditor() {
		return selectedEditor;
	}

	public int getSelectedDocumentEditorIndex() {
		if (selectedEditor == null) {
			return -1;
		}
		return list.indexOf(selectedEditor);
	}

	public void setSelectedDocumentEditor(DocumentEditor docEditor) {
		// Null passes this check, so null clears the selection.
		if (docEditor != null && !list.contains(docEditor)) {
			return;
		}
		// Reselecting the current editor fires no event, so listeners hear only of real changes.
		if (docEditor == selectedEditor) {
			return;
		}
		selectedEditor = docEditor;
		fireChangeListeners();
	}

	public void setSelectedDocumentEditor(int index) {
		// An index outside the list makes DefaultListModel.get throw
		// ArrayIndexOutOfBoundsException.
		setSelectedDocumentEditor(getDocumentEditor(index));
	}

	public void addDocumentEditor(DocumentEditor docEditor) {
		if (docEditor == null || list.contains(docEditor)) {
			return;
		}
		ActionManager actionManager = docEditor.getActionManager();
		if (actionManager != null) {
			// A relay kept from a removal made without release is reused, so the ActionManager
			// sees the same listener object again and not a second one.
			ActionListener relay = (ActionListener) actionRelays.get(docEditor);
			if (relay == null) {
				relay = new ActionRelay(docEditor);
				actionRelays.put(docEditor, relay);
			}
			// the ActionManager ignores a listener it already has
			actionManager.addActionListener(relay);
		}
		list.addElement(docEditor);
		// The first document added to an empty manager becomes the selected one and fires the
		// ChangeListeners.
		if (selectedEditor == null) {
			setSelectedDocumentEditor(docEditor);
		}
	}

	public void removeDocumentEditor(DocumentEditor docEditor) {
		removeDocumentEditor(docEditor, true);
	}

	/**
	 * Removes a document. If it was selected, the document that takes its
	 * place in the list (or the last one) is selected instead.
	 *
	 * @param release whether the document is released; a document that will be
	 * added again later is not.
	 */
	public void removeDocumentEditor(DocumentEditor docEditor, boolean release) {
		int index = list.indexOf(docEditor);
		if (index == -1) {
			return;
		}
		list.remove(index);
		if (release) {
			// The relay stays registered with the document's ActionManager, but it forwards
			// nothing while the document is out of the list.
			actionRelays.remove(docEditor);
		}
		if (docEditor == selectedEditor) {
			DocumentEditor next = null;
			if (list.size() > 0) {
				// The index now holds the next document, or the last one if the removed one was at
				// the end. Removing selected B from [A,B,C] leaves [A,C], and min(1,1)=1 selects
				// C. Removing selected C gives min(2,1)=1, which selects B.
				next = (DocumentEditor) list.get(Math.min(index, list.size() - 1));
			}
			setSelectedDocumentEditor(next);
		}
		// Release comes after the selection has moved, so ChangeListeners never see a released
		// editor as selected.
		if (release && docEditor instanceof SimpleDocumentEditor) {
			((SimpleDocumentEditor) docEditor).release();
		}
	}

	public void removeAllDocumentEditors() {
		while (list.size() > 0) {
			// Removing from the end means each removal releases one document, and the selection
			// steps back one place each time until it becomes null.
			removeDocumentEditor((DocumentEditor) list.get(list.size() - 1), true);
		}
	}

	public void addListDataListener(ListDataListener l) {
		list.addListDataListener(l);
	}

	public void removeListDataListener(ListDataListener l) {
		list.removeListDataListener(l);
	}

	public void addChangeListener(ChangeListener l) {
		if (changeListeners.contains(l)) {
			return;
		}
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		// Listeners run from a copy, so they can add or remove listeners during the event. A
		// RuntimeException from one listener is logged, and the rest still run.
		Object[] listeners = changeListeners.toArray();
		for (int a = 0; a < listeners.length; a++) {
			try {
				((ChangeListener) listeners[a]).stateChanged(e);
			} catch (RuntimeException ex) {
				ErrorManager.println(ex);
			}
		}
	}

	public void addActionListener(ActionListener l) {
		if (actionListeners.contains(l)) {
			return;
		}
		actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.remove(l);
	}

	protected void fireActionListeners(ActionEvent e) {
		Object[] listeners = actionListeners.toArray();
		for (int a = 0; a < listeners.length; a++) {
			try {
				((ActionListener) listeners[a]).actionPerformed(e);
			} catch (RuntimeException ex) {
				ErrorManager.println(ex);
			}
		}
	}

	/**
	 * Passes on the action events of one document's ActionManager while that
	 * document is in this manager.
	 */
	class ActionRelay implements ActionListener {
		final DocumentEditor docEditor;

		ActionRelay(DocumentEditor docEditor) {
			this.docEditor = docEditor;
		}

		public void actionPerformed(ActionEvent e) {
			if (list.contains(docEditor)) {
				fireActionListeners(e);
			}
		}
	}

	public Object get(Object key, Object defaultValue) {
		// Hashtable rejects null keys, hence the guard. Stored values are never null, so a null
		// from the table means the key is absent.
		Object value = (key == null) ? null : properties.get(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public void set(Object key, Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public JFrame getRootFrame() {
		return frame;
	}

	public void addMousePoint(Point2D p) {
		if (p != null) {
			mousePoints.add(p);
		}
	}

	public Point2D takeMousePoint() {
		// The lock is the Vector's own monitor, which its add also uses, so the size check and
		// removal happen as one step.
		synchronized (mousePoints) {
			if (mousePoints.size() == 0) {
				return null;
			}
			return (Point2D) mousePoints.remove(0);
		}
	}

	public void addActionToQueue(Action action) {
		DocumentEditor docEditor = action.getDocumentEditor();
		if (docEditor == null) {
			docEditor = getSelectedDocumentEditor();
		}
		docEditor.getActionManager().perform(action);
	}

	public void updateUI() {
		DocumentEditor docEditor = getSelectedDocumentEditor();
		Repaintable repaintable = (docEditor == null) ? null : docEditor.getRepaintable();
		// With no selected document or no Repaintable, the whole frame is repainted instead.
		if (repaintable != null) {
			repaintable.repaintAll();
		} else if (frame != null) {
			frame.repaint();
		}
	}
}
