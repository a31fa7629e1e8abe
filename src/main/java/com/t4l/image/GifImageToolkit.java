package com.t4l.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * An image toolkit for GIF images. Reading gives the first frame. Writing reduces the image to
 * at most KEY_NUMBER_OF_COLORS colors (256 by default) from the palette that KEY_PALETTE_TYPE
 * names (an optimized palette by default); with KEY_TRANSPARENT_BACKGROUND on (the default),
 * pixels less than half opaque are written as the transparent color.
 */
public class GifImageToolkit extends BasicRasterImageToolkit {
	public static final GifImageToolkit instance = new GifImageToolkit();

	String[] types = {"gif"};

	public String[] getReadableFileTypes() {
		return types;
	}

	public String[] getWriteableFileTypes() {
		return types;
	}

	public Image createImage(InputStream in, String expectedFileType) throws IOException {
		BufferedImage bi = ImageIO.read(in);
		if (bi == null)
			throw new IOException("The data is not a readable GIF image.");
		return bi;
	}

	public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException {
		boolean transparent = getBoolean(settings, KEY_TRANSPARENT_BACKGROUND, true);
		int colors = getInteger(settings, KEY_NUMBER_OF_COLORS, 256);
		colors = Math.max(2, Math.min(256, colors));
		int paletteType = getInteger(settings, KEY_PALETTE_TYPE, PALETTE_TYPE_CUSTOM);

		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);

		// One entry is kept back for the transparent color.
		int available = transparent ? colors - 1 : colors;
		int[] palette;
		if (paletteType == PALETTE_TYPE_GRAYSCALE) {
			palette = createGrayPalette(available);
		} else if (paletteType == PALETTE_TYPE_BASIC) {
			palette = createBasicPalette(available);
		} else {
			palette = createOptimizedPalette(pixels, transparent, available);
		}

		int transparentIndex = transparent ? palette.length : -1;
		int size = palette.length + (transparent ? 1 : 0);
		int bits = 1;
		while ((1 << bits) < size)
			bits++;
		byte[] r = new byte[1 << bits];
		byte[] g = new byte[1 << bits];
		byte[] b = new byte[1 << bits];
		for (int i = 0; i < palette.length; i++) {
			r[i] = (byte) (palette[i] >> 16);
			g[i] = (byte) (palette[i] >> 8);
			b[i] = (byte) palette[i];
		}
		IndexColorModel model = new IndexColorModel(bits, r.length, r, g, b, transparentIndex);

		byte[] data = new byte[w * h];
		// Nearest palette entry for each 15-bit color, filled in as colors are met.
		short[] cache = new short[32768];
		Arrays.fill(cache, (short) -1);
		for (int i = 0; i < pixels.length; i++) {
			int argb = pixels[i];
			if (transparent && (argb >>> 24) < 128) {
				data[i] = (byte) transparentIndex;
				continue;
			}
			int key = ((argb >> 9) & 0x7c00) | ((argb >> 6) & 0x3e0) | ((argb >> 3) & 0x1f);
			if (cache[key] < 0)
				cache[key] = (short) nearest(palette, argb);
			data[i] = (byte) cache[key];
		}
		BufferedImage indexed = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, model);
		indexed.getRaster().setDataElements(0, 0, w, h, data);
		if (!ImageIO.write(indexed, "gif", out))
			throw new IOException("No GIF encoder is available.");
	}

	static int nearest(int[] palette, int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < palette.length; i++) {
			int dr = r - ((palette[i] >> 16) & 0xff);
			int dg = g - ((palette[i] >> 8) & 0xff);
			int db = b - (palette[i] & 0xff);
			int d = dr * dr * 3 + dg * dg * 4 + db * db * 2;
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}

	public static int[] createGrayPalette(int n) {
		int[] palette = new int[n];
		for (int i = 0; i < n; i++) {
			int v = n == 1 ? 0 : i * 255 / (n - 1);
			palette[i] = (v << 16) | (v << 8) | v;
		}
		return palette;
	}

	/**
	 * The 216 web-safe colors, or as many levels per channel as fit in n.
	 */
	static int[] createBasicPalette(int n) {
		int levels = 6;
		while (levels * levels * levels > n)
			levels--;
		levels = Math.max(levels, 1);
		int[] palette = new int[levels * levels * levels];
		int k = 0;
		for (int r = 0; r < levels; r++)
			for (int g = 0; g < levels; g++)
				for (int b = 0; b < levels; b++) {
					int s = levels == 1 ? 0 : 255 / (levels - 1);
					palette[k++] = ((r * s) << 16) | ((g * s) << 8) | (b * s);
				}
		return palette;
	}

	/**
	 * A median cut over the 15-bit colors of the opaque pixels: the box holding the most pixels
	 * along its longest side is split at its median until there are n boxes, and each box gives
	 * the average of its pixels.
	 */
	static int[] createOptimizedPalette(int[] pixels, boolean transparent, int n) {
		int[] counts = new int[32768];
		// The exact colors are summed per 15-bit color, so a box of one color gives it unchanged.
		long[] sums = new long[32768 * 3];
		int distinct = 0;
		for (int i = 0; i < pixels.length; i++) {
			int argb = pixels[i];
			if (transparent && (argb >>> 24) < 128)
				continue;
			int key = ((argb >> 9) & 0x7c00) | ((argb >> 6) & 0x3e0) | ((argb >> 3) & 0x1f);
			if (counts[key]++ == 0)
				distinct++;
			sums[key * 3] += (argb >> 16) & 0xff;
			sums[key * 3 + 1] += (argb >> 8) & 0xff;
			sums[key * 3 + 2] += argb & 0xff;
		}
		int[] colors = new int[distinct];
		int k = 0;
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] > 0)
				colors[k++] = i;
		}
		if (distinct == 0)
			return new int[] {0};

		// Each box is a range [start, end) of the colors array.
		int[] starts = new int[n];
		int[] ends = new int[n];
		int boxes = 1;
		starts[0] = 0;
		ends[0] = distinct;
		while (boxes < n) {
			int pick = -1;
			int pickChannel = 0;
			long pickScore = 0;
			for (int i = 0; i < boxes; i++) {
				if (ends[i] - starts[i] < 2)
					continue;
				int[] range = new int[3];
				long pixelsInBox = 0;
				for (int c = 0; c < 3; c++) {
					int min = 31, max = 0;
					for (int j = starts[i]; j < ends[i]; j++) {
						int v = (colors[j] >> (10 - 5 * c)) & 0x1f;
						min = Math.min(min, v);
						max = Math.max(max, v);
					}
					range[c] = max - min;
				}
				for (int j = starts[i]; j < ends[i]; j++)
					pixelsInBox += counts[colors[j]];
				int channel = range[0] >= range[1] ? (range[0] >= range[2] ? 0 : 2) : (range[1] >= range[2] ? 1 : 2);
				long score = pixelsInBox * (range[channel] + 1);
				if (range[channel] > 0 && score > pickScore) {
					pickScore = score;
					pick = i;
					pickChannel = channel;
				}
			}
			if (pick < 0)
				break;
			final int shift = 10 - 5 * pickChannel;
			Integer[] box = new Integer[ends[pick] - starts[pick]];
			for (int j = 0; j < box.length; j++)
				box[j] = Integer.valueOf(colors[starts[pick] + j]);
			Arrays.sort(box, new Comparator() {
				public int compare(Object a, Object b2) {
					return ((((Integer) a).intValue() >> shift) & 0x1f) - ((((Integer) b2).intValue() >> shift) & 0x1f);
				}
			});
			long total = 0;
			for (int j = 0; j < box.length; j++)
				total += counts[box[j].intValue()];
			long sum = 0;
			int split = 1;
			for (int j = 0; j < box.length - 1; j++) {
				sum += counts[box[j].intValue()];
				split = j + 1;
				if (sum * 2 >= total)
					break;
			}
			for (int j = 0; j < box.length; j++)
				colors[starts[pick] + j] = box[j].intValue();
			starts[boxes] = starts[pick] + split;
			ends[boxes] = ends[pick];
			ends[pick] = starts[pick] + split;
			boxes++;
		}

		int[] palette = new int[boxes];
		for (int i = 0; i < boxes; i++) {
			long r = 0, g = 0, b = 0, total = 0;
			for (int j = starts[i]; j < ends[i]; j++) {
				int c = colors[j];
				r += sums[c * 3];
				g += sums[c * 3 + 1];
				b += sums[c * 3 + 2];
				total += counts[c];
			}
			palette[i] = (int) ((r / total) << 16 | (g / total) << 8 | (b / total));
		}
		return palette;
	}
}
