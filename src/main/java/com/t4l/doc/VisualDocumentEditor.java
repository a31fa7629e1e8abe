package com.t4l.doc;

import com.t4l.tree.DocumentNode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.Rectangle2D;

/**
 * A DocumentEditor whose document is shown in a VisualCanvasPanel.
 */
public interface VisualDocumentEditor extends DocumentEditor {
	public VisualCanvasPanel getVisualCanvasPanel();

	/**
	 * Returns the combined bounds of the given nodes in document coordinates.
	 */
	public Rectangle2D getBounds(DocumentNode[] nodes);
}
