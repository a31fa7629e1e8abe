/*
 * Writes a 64 by 64 ARGB image through GifImageToolkit with 16 colours and reads it back with
 * ImageIO. It checks the palette size, that the opaque blue quarter stays exactly blue, and that
 * the transparent quarter stays transparent.
 */
package com.t4l.image;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class GifImageToolkitTest extends TestCase {

	public void testColorsAndTransparency() throws Exception {
		BufferedImage bi = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				bi.setRGB(x, y, y < 32 ? 0xff000000 | (x * 4 << 16) | (y * 8 << 8) : (x < 32 ? 0xff0000ff : 0));
		Hashtable settings = new Hashtable();
		settings.put(ImageToolkit.KEY_NUMBER_OF_COLORS, new Integer(16));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GifImageToolkit.instance.writeImage(bi, out, "gif", settings, null);

		BufferedImage back = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(16, ((IndexColorModel) back.getColorModel()).getMapSize());
		assertEquals(0xff0000ff, back.getRGB(10, 40));
		assertEquals(0, back.getRGB(40, 40) >>> 24);
	}
}
