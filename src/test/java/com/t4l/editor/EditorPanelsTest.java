/*
 * Builds a WebBlender frame with two shapes of different sizes and positions, selects both, and
 * clicks the horizontal-centre button of an AlignmentEditor bound to the frame's selection model
 * and document manager. Afterwards the x centres must match within 0.01, while each y stays as it
 * was.
 */
package com.t4l.editor;

import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualShape;
import com.t4l.wb.WebBlender;
import com.t4l.wb.WebBlenderFrame;

import junit.framework.TestCase;

public class EditorPanelsTest extends TestCase {

	/**
	 * Align Horizontal Centers puts the two shapes on one vertical line: their centers share x
	 * and keep their own y.
	 */
	public void testAlignHorizontalCenters() throws Exception {
		// Loading the class runs WebBlender's static initializers before any frame is built.
		Class.forName(WebBlender.class.getName());
		// invokeAndWait runs the body on the event dispatch thread and rethrows any failed
		// assertion wrapped in an InvocationTargetException, so the test still fails.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WebBlenderFrame f = new WebBlenderFrame(null);
				VisualShape a = new VisualShape(new Rectangle2D.Float(0, 0, 40, 40));
				VisualShape b = new VisualShape(new Rectangle2D.Float(0, 0, 80, 20));
				f.add(a, null, 0);
				f.add(b, null, 0);
				a.translate(100, 50);
				b.translate(-200, -150);
				// The y centres are recorded before aligning, so the later checks prove they did
				// not move.
				double ay = a.getOutline(false).getBounds2D().getCenterY();
				double by = b.getOutline(false).getBounds2D().getCenterY();
				f.getSelectionModel().setSelection(new DocumentNode[] { a, b });
				AlignmentEditor e = new AlignmentEditor(f.getSelectionModel(), f.getDocumentManager());
				assertEquals(Strings.getDefaultStrings().get("AlignmentEditor.CenterH"), e.alignCenterHorizontal.getText());
				e.alignCenterHorizontal.doClick();
				Rectangle2D ra = a.getOutline(false).getBounds2D();
				Rectangle2D rb = b.getOutline(false).getBounds2D();
				assertEquals(ra.getCenterX(), rb.getCenterX(), 0.01);
				assertEquals(ay, ra.getCenterY(), 0.01);
				assertEquals(by, rb.getCenterY(), 0.01);
			}
		});
	}
}
