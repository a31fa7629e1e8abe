package com.t4l.doc;

/**
 * Something, usually a window, that keeps its documents in a DocumentManager.
 */
public interface HasDocumentManager {
	public DocumentManager getDocumentManager();
}
