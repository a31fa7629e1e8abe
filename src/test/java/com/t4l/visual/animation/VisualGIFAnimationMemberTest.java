/*
 * Writes small GIF files with ImageIO, one solid 8 by 6 frame per colour, and checks the animation
 * members made from them. A one-frame GIF is refused while a multi-frame one becomes a
 * VisualGIFAnimationMember. Frames step, loop or stop; an added animation can be undone and
 * redone; and a linked animation is exported inside an anchor.
 */
package com.t4l.visual.animation;

import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.html.HTMLResourceManager;
import com.t4l.html.StyleSheetManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import junit.framework.TestCase;

public class VisualGIFAnimationMemberTest extends TestCase {

	static File gif(Color[] colors) throws Exception {
		File f = File.createTempFile("anim", ".gif");
		f.deleteOnExit();
		// Takes the first GIF writer ImageIO offers and writes a sequence, so each colour becomes
		// its own frame. The stream is closed and the writer disposed before the file is returned.
		ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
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
		// A single-frame GIF is not supported. Three frames give a member 8 pixels wide with a
		// frame count of 3.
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
		// With two frames and the member as created, step goes from frame 0 to 1 and then wraps
		// back to 0.
		m.step();
		assertEquals(1, m.getCurrentFrame());
		m.step();
		assertEquals(0, m.getCurrentFrame());

		// With LOOPING_KEY false, two steps from frame 0 end on the last frame, 1, instead of
		// wrapping; stop then rewinds to 0.
		m.setValue(VisualAnimationMember.LOOPING_KEY, Boolean.FALSE);
		m.step();
		m.step();
		assertEquals(1, m.getCurrentFrame());
		m.stop();
		assertEquals(0, m.getCurrentFrame());
	}

	/**
	 * An animated GIF added to a page is one undoable step: the add caches a copy of the member,
	 * which must serialize, and a redo brings it back with its frames and size.
	 */
	public void testAddedAnimationCanBeUndone() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		SimpleDocumentEditor editor = new SimpleDocumentEditor(null, new SimpleSelectionModel(), new ActionManager(), null, null) {
			public String getName() {
				return "test";
			}

			public boolean save() {
				return true;
			}
		};
		VisualGIFAnimationMember m = (VisualGIFAnimationMember) VisualAnimationMember.createMember(
				gif(new Color[] { Color.red, Color.blue }), null, null);
		// Started before the add, so the copy that the add caches is made from a playing member.
		m.start();
		AddAction add = new AddAction(editor, canvas, new DocumentNode[] { m }, false, AddAction.TYPE_NORMAL);
		add.doAction();
		assertEquals(1, canvas.getMembers().length);
		add.undoAction();
		assertEquals(0, canvas.getMembers().length);
		// The redone member keeps the GIF's height of 6 and both of its frames.
		add.doAction();
		VisualGIFAnimationMember back = (VisualGIFAnimationMember) canvas.getMembers()[0];
		assertEquals(6, back.getHeight());
		assertEquals(2, back.getFrameCount());
	}

	public void testLinkedGIFIsPublishedInsideItsLink() throws Exception {
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		group.add(canvas);
		VisualMember m = VisualAnimationMember.createMember(gif(new Color[] { Color.red, Color.blue }), null, null);
		canvas.add(m);
		// The link is set after the member sits on a canvas inside a group. The export must wrap
		// the img tag in an anchor to that link.
		m.setLink("http://example.com/");
		StringWriter s = new StringWriter();
		BufferedWriter out = new BufferedWriter(s);
		m.exportHTML(out, "", new HTMLResourceManager(), new StyleSheetManager(), null);
		out.flush();
		assertTrue(s.toString(), s.toString().indexOf("<a href=\"http://example.com/\"><img") > 0);
	}
}
