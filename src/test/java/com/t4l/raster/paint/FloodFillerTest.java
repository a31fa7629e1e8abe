/*
 * Checks that FloodFiller turns the connected area of the start pixel's colour into the fill
 * colour, stops at other colours, and returns the bounds it changed.
 */
package com.t4l.raster.paint;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import junit.framework.TestCase;

public class FloodFillerTest extends TestCase {

	public void testFillStopsAtOtherColours() {
		int W = 0xffffffff, B = 0xff000000;
		// a wall of black with a gap at the bottom row
		int[] px = {
			W, B, W, W,
			W, B, W, W,
			W, B, B, B,
			W, W, B, W };
		BufferedImage bi = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, 4, 4, px, 0, 4);
		FloodFiller f = new FloodFiller();
		f.setFillColor(java.awt.Color.red);
		Rectangle r = f.fill(bi, 0, 0);
		// The filled pixels span columns 0 to 1 and rows 0 to 3, giving 2 by 4 bounds from the
		// origin. The white pixels on the right are walled off by black and stay white.
		assertEquals(new Rectangle(0, 0, 2, 4), r);
		int R = 0xffff0000;
		int[] expected = {
			R, B, W, W,
			R, B, W, W,
			R, B, B, B,
			R, R, B, W };
		int[] out = bi.getRGB(0, 0, 4, 4, null, 0, 4);
		for (int i = 0; i < 16; i++)
			assertEquals("pixel " + i, expected[i], out[i]);
		// Filling from a pixel that already has the fill colour returns null.
		assertNull(FloodFiller.quickFill(bi, 0, 0, R));
	}
}
