/*
 * Checks how a VisualTreeAnimation turns a tree of VisualCanvas pages into timed frames. The
 * canvas helper builds pages whose length is given in ticks of a 600-per-second time scale.
 * frameAt maps a time to a frame by adding up frame lengths, and colorOf renders one frame and
 * reads its centre pixel. The tests cover frame lookup and painting, rounding of frame lengths,
 * assigning one animation into another, and the strict rule that keeps the visual root in place.
 */
package com.t4l.visual.animation;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import junit.framework.TestCase;

public class VisualTreeAnimationTest extends TestCase {

	static VisualCanvas canvas(Color c, int ticks) {
		VisualCanvas vc = new VisualCanvas(c, 40, 30);
		// At a time scale of 600, a cadence of 600 ticks lasts 1 s, 100 ticks last 1/6 s and 300
		// ticks last 0.5 s.
		vc.setTimeScale(600);
		vc.setCadence(ticks);
		return vc;
	}

	/** The frame showing at a time is the one whose span of frame lengths covers it. */
	static int frameAt(VisualTreeAnimation a, double seconds) {
		int ts = a.getPreferredTimeScale();
		// The time is rounded to whole units of the preferred scale and compared with the running
		// end of each frame; a time at or past the total length gives -1.
		int t = (int) Math.round(seconds * ts);
		int end = 0;
		for (int i = 0; i < a.getFrameCount(); i++) {
			end += a.getFrameLength(i, ts);
			if (t < end)
				return i;
		}
		return -1;
	}

	static int colorOf(VisualTreeAnimation a, int frame) {
		BufferedImage bi = new BufferedImage(a.getWidth(), a.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		a.paint(g, frame);
		g.dispose();
		// The alpha byte is masked off so the result compares with plain RGB values such as
		// 0xff0000.
		return bi.getRGB(a.getWidth() / 2, a.getHeight() / 2) & 0xffffff;
	}

	public void testFrameAtTime() {
		VisualTreeAnimation a = new VisualTreeAnimation(2);
		assertEquals(2, a.getAudioTrackCount());
		VisualCanvasGroup root = (VisualCanvasGroup) a.getChildAt(0);
		root.add(canvas(Color.red, 600));
		// a transition: a nested group of rendered frames, each played in place
		VisualCanvasGroup transition = new VisualCanvasGroup(true);
		transition.add(canvas(Color.blue, 100));
		transition.add(canvas(Color.blue, 100));
		root.add(transition);
		root.add(canvas(Color.green, 300));

		// The nested group's two canvases count as two frames, so the four frames last 1, 1/6, 1/6
		// and 0.5 s.
		assertEquals(4, a.getFrameCount());
		assertEquals(1.0 + 1.0 / 3 + 0.5, a.getLength(), 1e-9);
		assertEquals(40, a.getWidth());
		assertEquals(24, a.getFrameLength(0, 24));
		assertEquals(200, a.getFrameLength(3, 400));

		assertEquals(0, frameAt(a, 0.5));
		// Frame 1 spans 1.0 to about 1.167 s and frame 2 about 1.167 to 1.333 s, so 1.1 and 1.2
		// land in different frames of the transition; 2.0 is past the total of about 1.833 s.
		assertEquals(1, frameAt(a, 1.1));
		assertEquals(2, frameAt(a, 1.2));
		assertEquals(3, frameAt(a, 1.5));
		assertEquals(-1, frameAt(a, 2.0));

		assertEquals(0xff0000, colorOf(a, frameAt(a, 0.5)));
		assertEquals(0x0000ff, colorOf(a, frameAt(a, 1.2)));
		assertEquals(0x00ff00, colorOf(a, frameAt(a, 1.5)));
		assertFalse(a.isFrameAlphaEnabled(0));
	}

	public void testFrameLengthsAddUpAtAnyTimeScale() {
		VisualTreeAnimation a = new VisualTreeAnimation(0);
		VisualCanvasGroup root = a.getVisualRoot();
		for (int i = 0; i < 3; i++)
			root.add(canvas(Color.white, 200));
		// Rounding each length on its own would give 3 + 3 + 3 = 9; the rounded boundaries 3, 7
		// and 10 give lengths 3, 4 and 3.
		int sum = 0;
		for (int i = 0; i < 3; i++)
			sum += a.getFrameLength(i, 10);
		// each frame is 1/3 s, i.e. 3.33 units; rounding the boundaries keeps the total at 10
		assertEquals(10, sum);
	}

	/** Opening a document assigns it into the window's animation, whose visual root stays. */
	public void testAssignMovesFramesIntoTheSameRoot() {
		VisualTreeAnimation window = new VisualTreeAnimation(2);
		VisualCanvasGroup root = window.getVisualRoot();
		VisualTreeAnimation opened = new VisualTreeAnimation(1);
		opened.getVisualRoot().add(canvas(Color.red, 600));
		opened.getVisualRoot().add(canvas(Color.blue, 600));
		window.assign(opened, false);
		assertSame(root, window.getVisualRoot());
		assertEquals(2, window.getFrameCount());
		// The audio track count follows the assigned animation (1), not the window's own 2.
		assertEquals(1, window.getAudioTrackCount());
		assertEquals(0xff0000, colorOf(window, 0));
	}

	public void testStrictRulesKeepTheVisualRoot() {
		VisualTreeAnimation a = new VisualTreeAnimation(1);
		VisualCanvasGroup root = a.getVisualRoot();
		try {
			// Under strict rules, removing the visual root throws IllegalArgumentException, and
			// the root stays as child 0.
			root.removeFromParent();
			fail("the visual root left a strict animation");
		} catch (IllegalArgumentException e) {
		}
		assertSame(root, a.getChildAt(0));
		a.setStrictRules(false);
		VisualTreeAnimation b = new VisualTreeAnimation(0);
		b.setStrictRules(false);
		b.add(root);
		assertSame(b, root.getParent());
	}
}
