package com.t4l.swing;

import com.t4l.action.ActionManager;
import com.t4l.awt.Guides;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * A press on a ruler away from every guide, then a drag into the contents, adds a guide.
 */
public class MeasuredScrollablePreviewTest extends TestCase {

	public void testDragOutOfTheRulerAddsAGuide() throws Exception {
		SimpleDocumentEditor editor = new SimpleDocumentEditor(null, new SimpleSelectionModel(), new ActionManager(), null, null) {
			public String getName() {
				return "test";
			}

			public boolean save() {
				return true;
			}
		};
		final VisualCanvasPanel vcp = new VisualCanvasPanel(editor, new VisualCanvas(Color.white, 200, 100));
		final Guides guides = vcp.getGuides();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				vcp.setSize(400, 300);
				vcp.doLayout();
				vcp.setRulerHighlightBounds(new Rectangle(0, 0, 400, 300));
				MeasuredScrollablePreview.Ruler r = ((MeasuredScrollablePreview) vcp).hRuler;
				r.mouseInputListener.mouseMoved(new MouseEvent(r, MouseEvent.MOUSE_MOVED, 0, 0, 60, 5, 0, false));
				r.mouseInputListener.mousePressed(new MouseEvent(r, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 60, 5, 1, false, MouseEvent.BUTTON1));
				r.mouseInputListener.mouseExited(new MouseEvent(r, MouseEvent.MOUSE_EXITED, 0, InputEvent.BUTTON1_DOWN_MASK, 60, 40, 0, false));
				r.mouseInputListener.mouseDragged(new MouseEvent(r, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 60, 80, 0, false));
			}
		});
		long end = System.currentTimeMillis() + 10000;
		while (guides.getVerticalGuideCount() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(1, guides.getVerticalGuideCount());
		assertEquals(0, guides.getHorizontalGuideCount());
	}
}
