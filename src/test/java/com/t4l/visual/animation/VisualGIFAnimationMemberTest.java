package com.t4l.visual.animation;

import com.t4l.action.ActionManager;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WebBlender;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class VisualGIFAnimationMemberTest extends TestCase {

	static File gif(Color[] colors) throws Exception {
		File f = File.createTempFile("anim", ".gif");
		f.deleteOnExit();
		ImageWriter w = (ImageWriter) ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(f);
		w.setOutput(out);
		w.prepareWriteSequence(null);
		for (int i = 0; i < colors.length; i++) {
			BufferedImage bi = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(colors[i]);
			g.fillRect(0, 0, 8, 6);
			g.dispose();
			w.writeToSequence(new javax.imageio.IIOImage(bi, null, null), null);
		}
		w.endWriteSequence();
		out.close();
		w.dispose();
		return f;
	}

	public void testOnlyAnimatedGIFsBecomeAnimations() throws Exception {
		assertFalse(VisualAnimationMember.supportsFile(gif(new Color[] { Color.red })));
		File f = gif(new Color[] { Color.red, Color.blue, Color.green });
		assertTrue(VisualAnimationMember.supportsFile(f));
		VisualMember m = VisualAnimationMember.createMember(f, null, null);
		assertTrue(m instanceof VisualGIFAnimationMember);
		assertEquals(8, m.getWidth());
		assertEquals(3, ((VisualGIFAnimationMember) m).getFrameCount());
		// a movie has no player here: it is kept, and shows as broken
		assertTrue(VisualAnimationMember.createMember(new File(f.getParentFile(), "clip.mov"), null, null) instanceof VisualBrokenAnimationMember);
	}

	public void testPlaybackLoopsOrStopsAtTheEnd() throws Exception {
		VisualGIFAnimationMember m = (VisualGIFAnimationMember) VisualAnimationMember.createMember(
				gif(new Color[] { Color.red, Color.blue }), null, null);
		m.step();
		assertEquals(1, m.getCurrentFrame());
		m.step();
		assertEquals(0, m.getCurrentFrame());

		m.setValue(VisualAnimationMember.LOOPING_KEY, Boolean.FALSE);
		m.step();
		m.step();
		assertEquals(1, m.getCurrentFrame());
		m.stop();
		assertEquals(0, m.getCurrentFrame());
	}

	/**
	 * An animated GIF added to a page, as the Library adds it, is one undoable step: the add
	 * caches a copy of the member, which must serialize.
	 */
	public void testAddedAnimationCanBeUndone() throws Exception {
		Class.forName(WebBlender.class.getName());
		final WebBlenderFrame[] f = new WebBlenderFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0] = new WebBlenderFrame(null);
			}
		});
		final VisualMember m = VisualAnimationMember.createMember(gif(new Color[] { Color.red, Color.blue }), f[0].getRepaintable(), null);
		((VisualGIFAnimationMember) m).start();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0].add(m, null, 0);
			}
		});
		ActionManager am = f[0].getDocumentEditor().getActionManager();
		assertTrue(am.canUndo());
		assertEquals(1, f[0].getCanvas().getMembers().length);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0].getDocumentEditor().getActionManager().undo();
			}
		});
		assertEquals(0, f[0].getCanvas().getMembers().length);
	}
}
