/*
 * Renders a VisualCanvas holding one half-opaque purple image through PngImageToolkit and checks
 * one pixel read back from the PNG.
 */
package com.t4l.image;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class ImageToolkitTest extends TestCase {

	/** Export Page as PNG with a transparent background keeps a half-opaque purple picture purple. */
	public void testTransparentExportKeepsTranslucentColour() throws Exception {
		BufferedImage purple = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				purple.setRGB(x, y, 0xff800080);
		VisualImage image = new VisualImage(purple);
		image.setBounds(new Rectangle2D.Double(0, 0, 20, 20));
		image.setAlpha(0.5f);
		// The image is stretched over the whole 20 by 20 canvas, so pixel (10,10) lies inside it.
		VisualCanvas page = new VisualCanvas(Color.white, 20, 20);
		page.add(image);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PngImageToolkit.instance.writeImage(page, out, "png", new HashMap(), null);
		int argb = ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getRGB(10, 10);
		assertEquals(0x800080, argb & 0xffffff);
		// Alpha must be 0x80 give or take one, matching the 0.5 set on the image. The exact RGB
		// check above shows the purple was not mixed with the canvas colour.
		assertEquals(0x80, argb >>> 24, 1);
	}
}
