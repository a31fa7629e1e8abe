/*
 * Builds a one-slide SlideShowAnimation from a blue PNG written to a temporary file and paints
 * every frame of it. The test passes as long as no frame throws.
 */
package com.t4l.slideshow;

import com.t4l.awt.Paintable;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class SlideShowAnimationTest extends TestCase {

	/**
	 * A show played once with a pad colour starts with a fade in from that colour; its frames
	 * paint from the first to the last.
	 */
	public void testPaddedShowPaintsFromTheFirstFrame() throws Exception {
		// Preferences and image utilities are set up before any slide is built.
		PreferenceManager.initialize("SlideShowAnimationTest.prefs", null);
		ImageUtilities.initialize(false);
		File png = File.createTempFile("slide", ".png");
		png.deleteOnExit();
		BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = picture.createGraphics();
		pg.setColor(Color.blue);
		pg.fillRect(0, 0, 40, 30);
		pg.dispose();
		ImageIO.write(picture, "png", png);

		ImageFileSlide slide = new ImageFileSlide(png);
		slide.uncache();
		VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings();
		settings.setDefaultSlideDurationInSecs(1f);
		settings.setWaitingForSound(false);
		// Color.black is the pad colour the show fades in from, and the 80x60 size matches the
		// image each frame is painted into.
		SlideShowAnimation animation = new SlideShowAnimation(new Dimension(80, 60),
			new Paintable[] { slide }, settings, Color.black, false);

		BufferedImage frame = new BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB);
		// Frames are painted in order from 0 to getFrameCount()-1, each on a fresh Graphics that
		// is disposed afterwards.
		for (int i = 0; i < animation.getFrameCount(); i++) {
			Graphics2D g = frame.createGraphics();
			animation.paint(g, i);
			g.dispose();
		}
	}
}
