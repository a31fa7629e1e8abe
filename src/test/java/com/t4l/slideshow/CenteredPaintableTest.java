/*
 * Checks that CenteredPaintable scales a picture larger than its frame down to fit, by painting a
 * 200x200 red square into a 100x100 image and sampling pixels near two opposite corners.
 */
package com.t4l.slideshow;

import com.t4l.awt.Paintable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import junit.framework.TestCase;

public class CenteredPaintableTest extends TestCase {

	/**
	 * A 200x200 red picture fitted into a 100x100 frame fills the whole frame, not only its top
	 * left quarter.
	 */
	public void testLargerPictureIsShownWhole() {
		Paintable red = new Paintable() {
			public int getWidth() { return 200; }
			public int getHeight() { return 200; }
			public void paint(Graphics g, boolean topleft) {
				g.setColor(Color.red);
				g.fillRect(0, 0, 200, 200);
			}
		};
		BufferedImage out = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		new CenteredPaintable(red, new Dimension(100, 100)).paint(g, true);
		g.dispose();
		// (90, 90) lies outside the top-left quarter, so it would stay transparent if the picture
		// were drawn unscaled and cropped.
		assertEquals(Integer.toHexString(0xffff0000), Integer.toHexString(out.getRGB(10, 10)));
		assertEquals(Integer.toHexString(0xffff0000), Integer.toHexString(out.getRGB(90, 90)));
	}
}
