/*
 * Runs each ImageFilter over tiny ARGB images built from explicit pixel arrays and compares the
 * pixels that come back, mostly as hex strings so a failure shows the colour. The helpers build an
 * image, apply a filter to it in place and read every pixel back in row order. gray packs a single
 * level into an opaque pixel with equal red, green and blue. The last test encodes a
 * MultiFilter-and-Negative chain to XML, decodes it, and checks that the decoded chain paints the
 * same pixels as the original.
 */
package com.t4l.raster.filters;

import com.t4l.xml.XMLUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;

import junit.framework.TestCase;

public class FiltersTest extends TestCase {

	/**
	 * Pixels are given row by row with a scan width of w, so index y*w+x is pixel (x, y).
	 */
	static BufferedImage image(int w, int h, int[] argb) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, w, h, argb, 0, w);
		return bi;
	}

	static int gray(int v) {
		// Builds an opaque pixel with v in all three channels; v must be 0 to 255, or its bits
		// spill into the next channel.
		return 0xff000000 | (v << 16) | (v << 8) | v;
	}

	static int[] grays(int[] v) {
		int[] p = new int[v.length];
		for (int i = 0; i < v.length; i++)
			p[i] = gray(v[i]);
		return p;
	}

	/**
	 * filter changes the image in place, so the result is read back from the same image.
	 */
	static int[] run(ImageFilter f, int w, int h, int[] argb) {
		BufferedImage bi = image(w, h, argb);
		f.filter(bi);
		return bi.getRGB(0, 0, w, h, null, 0, w);
	}

	/**
	 * Pixels are compared as hex so a mismatch shows each channel, with the pixel index in the
	 * message.
	 */
	static void assertPixels(int[] expected, int[] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++)
			assertEquals("pixel " + i, Integer.toHexString(expected[i]), Integer.toHexString(actual[i]));
	}

	public void testColoredPencilSeesTheRightAndLowerNeighbours() {
		// Only the bottom right pixel is brighter; with a 3x3 window the other three see it.
		int[] out = run(new ColoredPencil(), 2, 2, grays(new int[] { 100, 100, 100, 200 }));
		assertEquals(Integer.toHexString(gray(255)), Integer.toHexString(out[3]));
		// The three darker pixels need only come out below their starting level of 100, read here
		// from the blue channel.
		for (int i = 0; i < 3; i++)
			assertTrue("pixel " + i + " is " + Integer.toHexString(out[i]), (out[i] & 0xff) < 100);
	}

	public void testNegativeInvertsColourNotAlpha() {
		// Each colour channel becomes 255 minus itself (0x10 to 0xef, 0x20 to 0xdf, 0x30 to 0xcf),
		// while alpha 0x80 stays.
		assertPixels(new int[] { 0x80efdfcf }, run(new Negative(), 1, 1, new int[] { 0x80102030 }));
	}

	public void testOpacityScalesAlpha() {
		// Alpha 0xff times 0.5 is 127.5, which comes out as 0x80; the colour is unchanged.
		assertPixels(new int[] { 0x80808080 }, run(new Opacity(0.5f), 1, 1, new int[] { 0xff808080 }));
	}

	/**
	 * With the edges repeated, the row 0, 90, 180 is read as 0, 0, 90, 180, 180, so the three
	 * 3-pixel averages are 30, 90 and 150.
	 */
	public void testBlurAveragesNeighboursWithEdgesRepeated() {
		// amount 0.1 is a radius of 1
		assertPixels(grays(new int[] { 30, 90, 150 }), run(new Blur(0.1f), 3, 1, grays(new int[] { 0, 90, 180 })));
	}

	/**
	 * The first tile averages 0 and 100 to 50, and the one-pixel last tile keeps 200.
	 */
	public void testMosaicTilesFromTopLeft() {
		// amount 0.1 gives tiles of 2 pixels; the last tile is cut short
		assertPixels(grays(new int[] { 50, 50, 200 }), run(new Mosaic(0.1f), 3, 1, grays(new int[] { 0, 100, 200 })));
	}

	/**
	 * An angle of pi/2 samples vertically in this 1x3 column, and the same input 0, 90, 180 gives
	 * 30, 90, 150, as in the blur.
	 */
	public void testMotionBlurFollowsTheAngle() {
		// 3 samples straight down a column
		assertPixels(grays(new int[] { 30, 90, 150 }), run(new MotionBlur(0.1f, (float) (Math.PI / 2)), 1, 3, grays(new int[] { 0, 90, 180 })));
	}

	/**
	 * 100 plus 127.5 rounds to 228, and 200 plus 127.5 clips at 255; a contrast of 0.5 leaves the
	 * levels otherwise unchanged here.
	 */
	public void testBrightnessAboveHalfBrightens() {
		// 0.75 adds half of 255
		assertPixels(grays(new int[] { 228, 255 }), run(new BrightnessContrast(0.75f, 0.5f), 2, 1, grays(new int[] { 100, 200 })));
	}

	public void testHSLAdjustDesaturates() {
		// Saturation -1 turns pure red into gray 0x80, which is red's HSL lightness: (255 + 0) / 2
		// = 127.5.
		assertPixels(new int[] { 0xff808080 }, run(new HSLAdjust(0, -1, 0), 1, 1, new int[] { 0xffff0000 }));
	}

	/**
	 * A range of -1 clears only pixels equal to the key: pure green turns fully transparent with
	 * its colour bits kept, while the 0xfe green one step off stays. With keying off, pure green
	 * passes through.
	 */
	public void testChromakeyClearsOnlyTheKeyWithinRange() {
		Chromakey c = new Chromakey();
		c.setChromaKeyColor(Color.green);
		c.setChromaRange(-1);
		assertPixels(new int[] { 0x0000ff00, 0xff00fe00 }, run(c, 2, 1, new int[] { 0xff00ff00, 0xff00fe00 }));
		c.setChromaKeying(false);
		assertPixels(new int[] { 0xff00ff00 }, run(c, 1, 1, new int[] { 0xff00ff00 }));
	}

	public void testOilPaintTakesTheCommonestLevel() {
		// radius 1, two levels: the lone bright pixel loses to its dark neighbour
		assertPixels(grays(new int[] { 0, 0, 0 }), run(new OilPaint(0.2f, 0), 3, 1, grays(new int[] { 0, 0, 255 })));
	}

	public void testPageCurlCutsAndFoldsTheCorner() {
		int[] black = new int[16];
		java.util.Arrays.fill(black, 0xff000000);
		// On the 4x4 all-black page, the top-left pixel is cleared to transparent and its two
		// neighbours are painted white as the folded back. Pixel 5, diagonally inward, stays
		// black.
		int[] out = run(new PageCurl(1, 0.25f, 1, null), 4, 4, black);
		assertEquals(0, out[0]);
		assertEquals(0xffffffff, out[1]);
		assertEquals(0xffffffff, out[4]);
		assertEquals(0xff000000, out[5]);
	}

	public void testRippleMovesPixelsAlongTheRay() {
		int[] v = new int[9];
		for (int i = 0; i < 9; i++)
			v[i] = i * 20;
		// radius 4.5, wavelength 3.6, amplitude 1.8: pixel 5 (r=1) shows r=2.38, pixel 6
		int[] out = run(new Ripple(1, 0.8f, 1), 9, 1, grays(v));
		// Pixel 4 is the centre and keeps level 80. Pixel 3, the mirror of pixel 5, shows the
		// level of pixel 2, which is 40.
		assertEquals(gray(80), out[4]);
		assertEquals(gray(120), out[5]);
		assertEquals(gray(40), out[3]);
	}

	public void testSwirlTurnsTheMiddle() {
		int[] v = new int[9];
		for (int i = 0; i < 9; i++)
			v[i] = i * 10;
		// a full turn at the centre turns (2,1) by 40 degrees back to (2,0)
		int[] out = run(new Swirl(1, 1), 3, 3, grays(v));
		// Pixel 5 is (2,1) and shows pixel 2's level of 20; the centre pixel 4 keeps 40, and
		// corner pixel 0 keeps 0.
		assertEquals(gray(20), out[5]);
		assertEquals(gray(40), out[4]);
		assertEquals(gray(0), out[0]);
	}

	public void testMergeImageDrawsOverWithAlpha() {
		MergeImage m = new MergeImage(image(1, 1, new int[] { 0xffffffff }), 0.5f);
		int[] out = run(m, 2, 2, new int[] { 0xff000000, 0xff000000, 0xff000000, 0xff000000 });
		// White at half alpha over black gives about 128 in the blue channel, within 1 either way,
		// at the bottom-right pixel.
		assertEquals(128, (out[3] & 0xff), 1);
	}

	public void testMultiFilterContrast() {
		// A contrast of 0.25 lowers gray 100 to 72, and a MultiFilter with every amount at 0
		// reports itself unused.
		assertPixels(grays(new int[] { 72 }), run(new MultiFilter(0, 0, 0.25f, 0, 0), 1, 1, grays(new int[] { 100 })));
		assertFalse(new MultiFilter(0, 0, 0, 0, 0).isUsed());
	}

	public void testMultiFilterChainStoredAndReadBack() throws Exception {
		MultiFilter m = new MultiFilter(0.5f, 0, 0.25f, 0, 0);
		m.setChromaKeying(true);
		m.setChromaKeyColor(Color.red);
		m.setChromaRange(-1);
		m.setImage(image(1, 1, new int[] { 0xffff0000 }));
		ImageFilter[] chain = new ImageFilter[] { m, new Negative() };

		// encode wraps the chain in an array element. The outer tags are cut off because decode
		// takes the element name and its body separately.
		String xml = XMLUtils.encode(chain, null);
		String body = xml.substring("<array>".length(), xml.length() - "</array>".length());
		ImageFilter[] read = (ImageFilter[]) XMLUtils.decode("array", body, null);

		assertEquals(2, read.length);
		MultiFilter m2 = (MultiFilter) read[0];
		assertEquals(0.25f, m2.getContrast(), 0);
		assertEquals(0.5f, m2.getSharpen(), 0);
		assertTrue(m2.isChromaKeying());
		assertEquals(Color.red, m2.getChromaKeyColor());
		assertTrue(read[1] instanceof Negative);

		int[] start = { 0xff336699, 0xff000000 };
		// The expected pixels come from applying the original chain in order, so the comparison
		// needs no hand-worked values.
		int[] expected = run(m, 2, 1, start);
		expected = run(chain[1], 2, 1, expected);
		int[] actual = run(read[0], 2, 1, start);
		actual = run(read[1], 2, 1, actual);
		// the stored red image keys out to nothing, and the negative keeps that alpha at 0
		assertPixels(expected, actual);
		assertEquals(0, actual[0] >>> 24);
	}
}
