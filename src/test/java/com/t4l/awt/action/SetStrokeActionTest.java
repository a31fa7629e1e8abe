/*
 * Changes the width of a wave-stroked shape from 2 to 7 with SetStrokeAction, then alternates undo
 * and perform twice, reading the width back with getStrokeWidth each time. The second undo checks
 * that performing the action again keeps its record of the old width.
 */
package com.t4l.awt.action;

import com.t4l.action.ActionManager;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import junit.framework.TestCase;

/**
 * A stroke change undone, redone and undone again on a small canvas.
 */
public class SetStrokeActionTest extends TestCase {

	public void testUndoAfterRedoRestoresTheWidth() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualShape shape = new VisualShape(new Rectangle2D.Float(10, 10, 40, 20));
		canvas.add(shape);
		// A wave stroke is Serializable, so the action keeps its record in a file.
		shape.setStroke(new WaveStroke(2, 5, 1, 0, 1));
		SimpleDocumentEditor editor = new SimpleDocumentEditor(null, new SimpleSelectionModel(), new ActionManager(), null, null) {
			public String getName() {
				return "test";
			}

			public boolean save() {
				return true;
			}
		};
		// The value 7 is the new width, and TYPE_CHANGE_WIDTH selects the width change.
		SetStrokeAction action = new SetStrokeAction(editor, new DocumentNode[] {shape}, 7, SetStrokeAction.TYPE_CHANGE_WIDTH, null);
		action.doAction();
		assertEquals(7, SetStrokeAction.getStrokeWidth(shape.getStroke()), 0.001);
		action.undoAction();
		assertEquals(2, SetStrokeAction.getStrokeWidth(shape.getStroke()), 0.001);
		// Performing the same action object again acts as a redo.
		action.doAction();
		assertEquals(7, SetStrokeAction.getStrokeWidth(shape.getStroke()), 0.001);
		action.undoAction();
		assertEquals(2, SetStrokeAction.getStrokeWidth(shape.getStroke()), 0.001);
	}
}
