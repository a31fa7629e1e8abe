package com.t4l.jmf;

import java.awt.image.BufferedImage;

import javax.media.Format;
import javax.media.format.RGBFormat;

/**
 * Copies packed int RGB pixels, laid out as an RGBFormat describes them, into a BufferedImage.
 */
public class RGBConverter {
	/**
	 * Fills the whole image from data, starting at offset. The format's masks say where each
	 * channel lies in an int, its strides how far apart pixels and rows are, and a flipped format
	 * holds the bottom row first. Unset strides mean tightly packed pixels.
	 */
	public static void populateImage(int[] data, int offset, BufferedImage bi, RGBFormat format) {
		int w = bi.getWidth();
		int h = bi.getHeight();
		int pixelStride = format.getPixelStride();
		if (pixelStride <= 0)
			pixelStride = 1;
		int lineStride = format.getLineStride();
		if (lineStride <= 0)
			lineStride = w * pixelStride;
		boolean flipped = format.getFlipped() == Format.TRUE;

		int redMask = format.getRedMask();
		int greenMask = format.getGreenMask();
		int blueMask = format.getBlueMask();
		// Unset masks mean the usual 0xRRGGBB layout.
		if (redMask <= 0 || greenMask <= 0 || blueMask <= 0) {
			redMask = 0xff0000;
			greenMask = 0xff00;
			blueMask = 0xff;
		}
		boolean standard = redMask == 0xff0000 && greenMask == 0xff00 && blueMask == 0xff;
		int redShift = shift(redMask), greenShift = shift(greenMask), blueShift = shift(blueMask);
		int redMax = redMask >>> redShift, greenMax = greenMask >>> greenShift, blueMax = blueMask >>> blueShift;

		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			int src = offset + (flipped ? h - 1 - y : y) * lineStride;
			for (int x = 0; x < w; x++) {
				int p = data[src + x * pixelStride];
				if (standard) {
					row[x] = p & 0xffffff;
				} else {
					int r = ((p & redMask) >>> redShift) * 255 / redMax;
					int g = ((p & greenMask) >>> greenShift) * 255 / greenMax;
					int b = ((p & blueMask) >>> blueShift) * 255 / blueMax;
					row[x] = (r << 16) | (g << 8) | b;
				}
			}
			bi.setRGB(0, y, w, 1, row, 0, w);
		}
	}

	private static int shift(int mask) {
		int s = 0;
		while (((mask >>> s) & 1) == 0 && s < 31)
			s++;
		return s;
	}
}
