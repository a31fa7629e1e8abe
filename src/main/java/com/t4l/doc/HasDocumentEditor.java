package com.t4l.doc;

/**
 * Something, usually a window, that edits one document.
 */
public interface HasDocumentEditor {
	public DocumentEditor getDocumentEditor();
}
