/*
 * Sets a red shadow colour on one shape while its document holds a shadow angle and colour, then
 * undoes the change and checks that both values come back. The editor is an anonymous
 * SimpleDocumentEditor whose Repaintable ignores every repaint, and whose getBounds returns null.
 */
package com.t4l.awt.action;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import junit.framework.TestCase;

/**
 * A shadow change done and undone on a canvas that has document-wide shadow values.
 */
public class SetShadowActionTest extends TestCase {

	public void testUndoingAColorKeepsTheDocumentShadow() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualShape shape = new VisualShape(new Rectangle2D.Float(10, 10, 40, 20));
		canvas.add(shape);
		// Changed document-wide values repaint the whole tree.
		Repaintable repaintable = new Repaintable() {
			public Rectangle getBounds(Object[] objects) {
				return null;
			}

			public void repaint(Object obj) {
			}

			public void repaint(Object[] objects) {
			}

			public void repaint(Rectangle r) {
			}

			public void repaintAll() {
			}
		};
		SimpleDocumentEditor editor = new SimpleDocumentEditor(null, new SimpleSelectionModel(), new ActionManager(), null, repaintable) {
			public String getName() {
				return "test";
			}

			public boolean save() {
				return true;
			}
		};
		// Both values are set on the shape's document before the action runs, so undo has prior
		// values to restore.
		shape.getDocument().setValue("shadow angle", new Float(45));
		shape.getDocument().setValue("shadow color", Color.blue);
		SetShadowAction action = new SetShadowAction(editor, new DocumentNode[] {shape}, Color.red, null);
		action.doAction();
		action.undoAction();
		// Undo must keep the angle, which the action never set, and restore blue rather than leave
		// red.
		assertEquals(new Float(45), shape.getDocument().getValue("shadow angle"));
		assertEquals(Color.blue, shape.getDocument().getValue("shadow color"));
	}
}
