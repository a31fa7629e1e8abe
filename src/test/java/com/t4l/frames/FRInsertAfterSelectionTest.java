/*
 * Builds a Frames window with three blank frames, selects the first one in both the selection
 * model and the frame tree, and then adds a fourth. Frame counts are polled rather than read at
 * once, because the test does not assume an addition is visible when the call returns.
 */
package com.t4l.frames;

import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import junit.framework.TestCase;

/**
 * A frame added while a frame is selected in the frame tree goes right after it.
 */
public class FRInsertAfterSelectionTest extends TestCase {

	public void testBlankFrameGoesAfterTheSelectedFrame() throws Exception {
		Class.forName(Frames.class.getName());
		PreferenceManager.initialize("Frames Prefs.pref", "sysclock.cfg");
		final FRWindow[] w = new FRWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w[0] = new FRWindow();
				w[0].addFrame((VisualCanvas) null);
				w[0].addFrame((VisualCanvas) null);
				w[0].addFrame((VisualCanvas) null);
			}
		});
		final FRWindow window = w[0];
		waitForCount(window, 3);
		final VisualCanvas first = window.visualRoot.getCanvas(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.selectionModel.setSelection(new DocumentNode[] {first});
				// The tree selection is set as well as the model's, so both views agree that the
				// first frame is selected.
				window.frameTree.setSelectionPaths(TreePosition.getTreeNodePaths(new TreeNode[] {first.getTreeNodeView()}));
				window.addFrame((VisualCanvas) null);
			}
		});
		waitForCount(window, 4);
		assertSame(first, window.visualRoot.getCanvas(0));
		// The new frame sits at index 1 and becomes the leading selection.
		assertSame(window.visualRoot.getCanvas(1), window.selectionModel.getLeadingSelection());
	}

	/**
	 * Polls every 50 ms for up to 20 seconds, then asserts the count so that a timeout fails the
	 * test.
	 */
	static void waitForCount(FRWindow window, int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (window.visualRoot.getCanvasCount() != n && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(n, window.visualRoot.getCanvasCount());
	}
}
