/*
 * Checks that WBShadowEditor's detailed panel, loaded from a shape that already has a red shadow,
 * keeps that colour when the shadow is switched on and saved. Every step runs on the event thread
 * after Class.forName initializes WebBlender.
 */
package com.t4l.wb.editor;

import com.t4l.visual.VisualShape;
import com.t4l.wb.WebBlender;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class WBShadowEditorTest extends TestCase {

	/**
	 * A shape with a red shadow, the Shadow dialog from the Object menu turned on and saved: the
	 * shadow stays red.
	 */
	public void testShadowDialogKeepsColour() throws Exception {
		Class.forName(WebBlender.class.getName());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WebBlenderFrame f = new WebBlenderFrame(null);
				VisualShape shape = new VisualShape(new Rectangle2D.Float(10, 10, 40, 30));
				f.add(shape, null, 0);
				// The colour is set before the panel loads, so save keeps red only if load read it
				// from the shape.
				shape.setShadowColor(Color.red);
				f.getSelectionModel().setSingleSelection(shape);
				WBShadowEditor e = new WBShadowEditor(f, f.getEditingPanel());
				WBShadowEditor.DetailedPanel dialog = new WBShadowEditor.DetailedPanel(e, false);
				dialog.load();
				dialog.onButton.setSelected(true);
				assertTrue(dialog.save());
				assertTrue(shape.isShadowActive());
				assertEquals(Color.red, shape.getShadowColor());
			}
		});
	}
}
