package com.t4l.doc;

import javax.swing.event.ListDataListener;

/**
 * A DocumentManager whose list of documents can be changed. ListDataListeners
 * are told when documents are added or removed.
 */
public interface MutableDocumentManager extends DocumentManager {
	/**
	 * Adds a document. If no document is selected, it becomes the selected one.
	 */
	public void addDocumentEditor(DocumentEditor docEditor);

	/**
	 * Removes a document and releases it. If it was selected, a neighbouring
	 * document is selected instead.
	 */
	public void removeDocumentEditor(DocumentEditor docEditor);

	/**
	 * Removes and releases all documents.
	 */
	public void removeAllDocumentEditors();

	public void addListDataListener(ListDataListener l);

	public void removeListDataListener(ListDataListener l);
}
