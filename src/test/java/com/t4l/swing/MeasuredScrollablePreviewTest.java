package com.t4l.swing;

import com.t4l.action.ActionManager;
import com.t4l.awt.Guides;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * A press on a ruler away from every guide, then a drag into the contents, adds a guide.
 */
public class MeasuredScrollablePreviewTest extends TestCase {

	/** Presses the horizontal ruler at x, away from every guide, and drags down into the contents. */
	static void dragGuideOutOfTheRuler(VisualCanvasPanel vcp, int x) {
		vcp.setRulerHighlightBounds(new Rectangle(0, 0, 400, 300));
		MeasuredScrollablePreview.Ruler r = ((MeasuredScrollablePreview) vcp).hRuler;
		r.mouseInputListener.mouseMoved(new MouseEvent(r, MouseEvent.MOUSE_MOVED, 0, 0, x, 5, 0, false));
		r.mouseInputListener.mousePressed(new MouseEvent(r, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, 5, 1, false, MouseEvent.BUTTON1));
		r.mouseInputListener.mouseExited(new MouseEvent(r, MouseEvent.MOUSE_EXITED, 0, InputEvent.BUTTON1_DOWN_MASK, x, 40, 0, false));
		r.mouseInputListener.mouseDragged(new MouseEvent(r, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x, 80, 0, false));
	}

	/** Waits up to 10 s for the given number of vertical guides. */
	static void waitForVerticalGuides(Guides guides, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (guides.getVerticalGuideCount() < count && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/**
	 * A canvas panel with a white page of 200 by 100, as WebBlender's editor shows one, laid out at
	 * 400 by 300, after a guide was dragged out of the ruler at 60.
	 */
	static VisualCanvasPanel newPanelWithAGuideDragged() throws Exception {
		SimpleDocumentEditor editor = new SimpleDocumentEditor(null, new SimpleSelectionModel(), new ActionManager(), null, null) {
			public String getName() {
				return "test";
			}

			public boolean save() {
				return true;
			}
		};
		final VisualCanvasPanel vcp = new VisualCanvasPanel(editor, new VisualCanvas(Color.white, 200, 100));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				vcp.setSize(400, 300);
				vcp.doLayout();
				dragGuideOutOfTheRuler(vcp, 60);
			}
		});
		waitForVerticalGuides(vcp.getGuides(), 1);
		return vcp;
	}

	public void testDragOutOfTheRulerAddsAGuide() throws Exception {
		final VisualCanvasPanel vcp = newPanelWithAGuideDragged();
		final Guides guides = vcp.getGuides();
		assertEquals(1, guides.getVerticalGuideCount());
		assertEquals(0, guides.getHorizontalGuideCount());
	}

	public void testADragInTheContentsAfterAGuideDragMovesNoGuide() throws Exception {
		// The canvas panel's controls read the roaming preferences when their class loads.
		PreferenceManager roaming = PreferenceManager.roaming;
		if (roaming == null) {
			PreferenceManager.roaming = new PreferenceManager("roaming", new Properties());
		}
		try {
			final VisualCanvasPanel vcp = newPanelWithAGuideDragged();
			final Guides guides = vcp.getGuides();
			assertEquals(1, guides.getVerticalGuideCount());
			final double placed = guides.getVerticalGuide(0);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The guide drag ends over the contents; then a separate press and drag there.
					MeasuredScrollablePreview.Ruler h = ((MeasuredScrollablePreview) vcp).hRuler;
					MeasuredScrollablePreview.Ruler v = ((MeasuredScrollablePreview) vcp).vRuler;
					java.awt.Component c = vcp.getContentPanel();
					MouseEvent release = new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 60, 80, 1, false, MouseEvent.BUTTON1);
					h.mouseInputListener.mouseReleased(release);
					v.mouseInputListener.mouseReleased(release);
					MouseEvent press = new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 150, 80, 1, false, MouseEvent.BUTTON1);
					h.mouseInputListener.mousePressed(press);
					v.mouseInputListener.mousePressed(press);
					MouseEvent drag = new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 180, 80, 0, false);
					h.mouseInputListener.mouseDragged(drag);
					v.mouseInputListener.mouseDragged(drag);
					// A second guide from the ruler; its action runs after any that the drag queued.
					dragGuideOutOfTheRuler(vcp, 200);
				}
			});
			waitForVerticalGuides(guides, 2);
			assertEquals(2, guides.getVerticalGuideCount());
			assertEquals(placed, guides.getVerticalGuide(0), 0);
		} finally {
			PreferenceManager.roaming = roaming;
		}
	}
}
