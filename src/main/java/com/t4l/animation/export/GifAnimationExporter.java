/*
 * Exports an animation as an animated GIF in up to two passes: for an optimized palette every
 * colorFromFrames-th frame is first rendered and counted into a Histogram, which median cut
 * reduces; grayscale and basic palettes skip that pass. Each frame is then rendered again, turned
 * into palette indices by ColorMapper, optionally with error diffusion, and written through a
 * javax.imageio GIF writer with its delay, transparency and, on the first frame, looping. Settings
 * reads the stored choices and clamps them. exportMovie deletes a partly written file on cancel or
 * failure and finishes the monitor in every case.
 */
package com.t4l.animation.export;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.image.GifImageToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFrame;

/**
 * Writes an animation as an animated GIF through javax.imageio, each frame with its own delay.
 * The palette, dithering and looping come from the settings that GifAnimationPanel stores under
 * settingsName + ".gifAnimationExport.".
 */
public class GifAnimationExporter implements AnimationExporter {
	/**
	 * The settings name used when none is given; getMovieTypeDescription passes null and so reads
	 * these.
	 */
	static final String DEFAULT_SETTINGS = "default";

	/**
	 * The loop value that means "loop forever"; 1 means "play once".
	 */
	static final int LOOP_FOREVER = 65535;

	public String[] getMovieTypes() {
		return new String[] { "GIF" };
	}

	public boolean isMovieTypeEditable(String fileType) {
		return true;
	}

	/**
	 * Shows the GIF settings panel for the default settings. Returns true when they were saved.
	 */
	public boolean editMovieType(String fileType, JFrame host, Animation animation, PreferenceManager prefs) {
		GifAnimationPanel panel = new GifAnimationPanel(prefs);
		// A dialog result of 1 counts as saved; any other result as unchanged.
		return panel.showDialog(host, Strings.getDefaultStrings().get("AnimatedGIF")) == 1;
	}

	/**
	 * The palette as video, no audio, and no fixed size.
	 */
	public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
		Settings s = new Settings(prefs, null);
		String video;
		// grays is checked before basic, here and in write, so when both are stored the palette is
		// grayscale.
		if (s.grays) {
			video = Strings.getDefaultStrings().get("GrayscalePalette") + ", " + Strings.getDefaultStrings().get("GraysSliderLabel", s.colors);
		} else if (s.basic) {
			video = Strings.getDefaultStrings().get("BasicPalette");
		} else {
			video = Strings.getDefaultStrings().get("OptimizedPalette") + ", " + Strings.getDefaultStrings().get("ColorsSliderLabel", s.colors);
		}
		return new Object[] { video, Strings.getDefaultStrings().get("GifAnimationExporter.NoAudio"), null };
	}

	/**
	 * The stored settings of one name; missing values take the panel's defaults.
	 */
	static class Settings {
		boolean grays = false;
		boolean basic = false;
		int colors = 256;
		boolean diffusion = false;
		int loop = LOOP_FOREVER;
		int colorFromFrames = 1;

		Settings(PreferenceManager prefs, String name) {
			if (prefs == null) {
				return;
			}
			// A name of "web" reads keys such as "web.gifAnimationExport.colors"; a null name
			// reads "default.gifAnimationExport.colors".
			String prefix = (name == null ? DEFAULT_SETTINGS : name) + ".gifAnimationExport.";
			grays = prefs.getBoolean(prefix + "grays", false);
			basic = prefs.getBoolean(prefix + "basic", false);
			colors = prefs.getInt(prefix + "colors", 256);
			diffusion = prefs.getBoolean(prefix + "diffusion", false);
			loop = prefs.getInt(prefix + "loop", LOOP_FOREVER);
			colorFromFrames = prefs.getInt(prefix + "colorFromFrames", 1);
			// colors is kept in 2..256, the sizes a GIF palette can hold, and colorFromFrames at
			// least 1 because it is used as a divisor.
			if (colors < 2) {
				colors = 2;
			}
			if (colors > 256) {
				colors = 256;
			}
			if (colorFromFrames < 1) {
				colorFromFrames = 1;
			}
		}
	}

	public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor, File dest, PreferenceManager prefs) {
		Settings s = new Settings(prefs, settings);
		try {
			write(animation, s, monitor, dest);
			return dest;
		} catch (UserCancelledException e) {
			// A cancel deletes the partial file and is rethrown for the caller to handle; any
			// other failure is printed, the file deleted, and null returned.
			dest.delete();
			throw e;
		} catch (Throwable t) {
			t.printStackTrace();
			dest.delete();
			return null;
		} finally {
			if (monitor != null) {
				monitor.finish();
			}
		}
	}

	void write(Animation animation, Settings s, FeedbackMonitor monitor, File dest) throws IOException {
		int count = animation.getFrameCount();
		int w = animation.getWidth();
		int h = animation.getHeight();
		boolean transparency = false;
		// The scan stops at the first frame that may be transparent; one such frame makes the
		// whole GIF reserve a transparent index.
		for (int i = 0; i < count && !transparency; i++) {
			transparency = animation.isFrameAlphaEnabled(i);
		}
		// One index is kept for transparent pixels when any frame may have them.
		int maxColors = transparency ? Math.min(s.colors, 255) : s.colors;

		BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = new int[w * h];
		if (monitor != null) {
			// One step per frame written, plus one per frame scanned when an optimized palette
			// needs the histogram pass: 50 frames give 100 steps.
			monitor.setMaximum(s.grays || s.basic ? count : 2 * count);
		}
		int progress = 0;

		int[] palette;
		if (s.grays) {
			palette = GifImageToolkit.createGrayPalette(maxColors);
		} else if (s.basic) {
			// The basic palette is sized from transparency alone, 255 or 256, not from the colors
			// setting.
			palette = createBasicPalette(transparency ? 255 : 256);
		} else {
			// The optimized palette is gathered from every colorFromFrames-th frame.
			Histogram histogram = new Histogram();
			for (int i = 0; i < count; i++) {
				checkCancelled(monitor);
				// With colorFromFrames 3, frames 0, 3, 6 and so on feed the histogram, while
				// progress still moves on every frame.
				if (i % s.colorFromFrames == 0) {
					render(animation, i, frame, pixels);
					histogram.add(pixels);
				}
				if (monitor != null) {
					monitor.setProgress(++progress);
				}
			}
			palette = histogram.createPalette(maxColors);
		}

		// The transparent entry goes just past the palette, so it never takes an index a real
		// color uses.
		int transparentIndex = transparency ? palette.length : -1;
		int size = palette.length + (transparency ? 1 : 0);
		// A GIF palette has a power-of-two size of at least 2.
		int bits = 1;
		// 200 colors plus a transparent entry make 201, which needs 8 bits (256 entries); 3 colors
		// need 2 bits. Entries past the palette stay black.
		while ((1 << bits) < size) {
			bits++;
		}
		byte[] r = new byte[1 << bits];
		byte[] g = new byte[1 << bits];
		byte[] b = new byte[1 << bits];
		for (int i = 0; i < palette.length; i++) {
			r[i] = (byte) (palette[i] >> 16);
			g[i] = (byte) (palette[i] >> 8);
			b[i] = (byte) palette[i];
		}
		IndexColorModel model = new IndexColorModel(bits, r.length, r, g, b, transparentIndex);
		ColorMapper mapper = new ColorMapper(palette);

		Iterator writers = ImageIO.getImageWritersByFormatName("gif");
		if (!writers.hasNext()) {
			throw new IOException("No GIF writer is installed.");
		}
		ImageWriter writer = (ImageWriter) writers.next();
		dest.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(dest);
		try {
			writer.setOutput(out);
			// prepareWriteSequence must come before writeToSequence and endWriteSequence after the
			// last frame; writer and stream are released in finally, also on cancel.
			writer.prepareWriteSequence(null);
			for (int i = 0; i < count; i++) {
				checkCancelled(monitor);
				render(animation, i, frame, pixels);
				// Each indexed image uses the one shared IndexColorModel, so every frame has the
				// same palette.
				BufferedImage indexed = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, model);
				byte[] data = new byte[w * h];
				mapper.map(pixels, w, h, s.diffusion, transparentIndex, data);
				indexed.getRaster().setDataElements(0, 0, w, h, data);

				ImageWriteParam param = writer.getDefaultWriteParam();
				IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(indexed), param);
				// Frame lengths are asked in hundredths of a second, the GIF delay unit; only the
				// first frame passes the loop setting, the others pass 1 so no loop extension is
				// added to them.
				setFrameMetadata(metadata, animation.getFrameLength(i, 100), transparentIndex, i == 0 ? s.loop : 1);
				writer.writeToSequence(new IIOImage(indexed, null, metadata), param);
				if (monitor != null) {
					monitor.setProgress(++progress);
				}
			}
			writer.endWriteSequence();
		} finally {
			writer.dispose();
			out.close();
		}
	}

	static void checkCancelled(FeedbackMonitor monitor) {
		if (monitor != null && monitor.isCancelled()) {
			throw new UserCancelledException();
		}
	}

	/**
	 * Paints a frame into image, over black unless the frame may be transparent, and copies its
	 * pixels.
	 */
	static void render(Animation animation, int index, BufferedImage image, int[] pixels) {
		Graphics2D g = image.createGraphics();
		// The reused image is cleared first so nothing of the previous frame remains; a frame that
		// cannot be transparent then gets black underneath.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		if (!animation.isFrameAlphaEnabled(index)) {
			g.setColor(Color.black);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
		}
		animation.paint(g, index);
		g.dispose();
		// pixels must hold width times height values; rows are packed using the image width as the
		// scan size.
		image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
	}

	/**
	 * Sets the delay (hundredths of a second), the transparent index and, for the first frame, the
	 * looping. A loop value of 1 plays once, 65535 loops forever, and n plays n times.
	 */
	static void setFrameMetadata(IIOMetadata metadata, int delay, int transparentIndex, int loop) throws IOException {
		String format = "javax_imageio_gif_image_1.0";
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
		IIOMetadataNode gce = child(root, "GraphicControlExtension");
		// Transparent frames clear their area, so the next frame does not show through onto them.
		gce.setAttribute("disposalMethod", transparentIndex >= 0 ? "restoreToBackgroundColor" : "none");
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("transparentColorFlag", transparentIndex >= 0 ? "TRUE" : "FALSE");
		// Math.max keeps -1 out of the attribute, writing index 0 when there is no transparent
		// entry.
		gce.setAttribute("transparentColorIndex", String.valueOf(Math.max(0, transparentIndex)));
		// The delay is clamped to 0..65535, the range of the GIF's 16-bit delay field.
		gce.setAttribute("delayTime", String.valueOf(Math.max(0, Math.min(65535, delay))));
		if (loop != 1) {
			// The NETSCAPE2.0 count is the number of repeats after the first showing; 0 repeats
			// forever.
			int repeats = loop >= LOOP_FOREVER ? 0 : loop - 1;
			IIOMetadataNode extensions = child(root, "ApplicationExtensions");
			IIOMetadataNode extension = new IIOMetadataNode("ApplicationExtension");
			extension.setAttribute("applicationID", "NETSCAPE");
			extension.setAttribute("authenticationCode", "2.0");
			extension.setUserObject(new byte[] { 1, (byte) (repeats & 0xff), (byte) ((repeats >> 8) & 0xff) });
			extensions.appendChild(extension);
		}
		// setFromTree applies the edited tree to the metadata object that is then handed to the
		// writer.
		metadata.setFromTree(format, root);
	}

	/**
	 * Returns the first direct child with that name, ignoring case, or appends an empty one, so
	 * callers can set attributes without checking.
	 */
	static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) {
			if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}

	/**
	 * The 216 colors of a 6x6x6 cube, then grays between the cube's steps up to n colors.
	 */
	static int[] createBasicPalette(int n) {
		// Steps of 51 give channel values 0, 51, 102, 153, 204 and 255.
		Vector v = new Vector();
		for (int r = 0; r < 6; r++) {
			for (int g = 0; g < 6; g++) {
				for (int b = 0; b < 6; b++) {
					v.add(new Integer((r * 51 << 16) | (g * 51 << 8) | (b * 51)));
				}
			}
		}
		int grays = n - v.size();
		// For n 255 there are 39 candidate grays at i * 255 / 40, and i 8, 16, 24 and 32 land on
		// 51, 102, 153 and 204, which the cube already has, so only 35 are added and the palette
		// holds 251 colors.
		for (int i = 1; i <= grays; i++) {
			int k = i * 255 / (grays + 1);
			if (k % 51 != 0) {
				v.add(new Integer((k << 16) | (k << 8) | k));
			}
		}
		int[] palette = new int[v.size()];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = ((Integer) v.get(i)).intValue();
		}
		return palette;
	}

	/**
	 * Counts the opaque colors of the gathered frames in 5-bit-per-channel bins, with the sums
	 * that give each bin's mean color.
	 */
	static class Histogram {
		/**
		 * One slot per 15-bit bin, 5 bits each of red, green and blue; the channel sums are long
		 * since they add 8-bit values over every pixel of every gathered frame.
		 */
		int[] counts = new int[32768];
		long[] sumR = new long[32768];
		long[] sumG = new long[32768];
		long[] sumB = new long[32768];

		void add(int[] pixels) {
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				// Pixels under half alpha are skipped; ColorMapper gives such pixels the
				// transparent index when one exists, so they should not pull on the palette.
				if ((p >>> 24) < 128) {
					continue;
				}
				int r = (p >> 16) & 0xff;
				int g = (p >> 8) & 0xff;
				int b = p & 0xff;
				// r 200, g 100, b 50 give bin (25 << 10) | (12 << 5) | 6 = 25990.
				int bin = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
				counts[bin]++;
				sumR[bin] += r;
				sumG[bin] += g;
				sumB[bin] += b;
			}
		}

		/**
		 * Median cut: the box holding the most pixels is split at the weighted median of its widest
		 * channel until there are n boxes; each box gives its mean color.
		 */
		int[] createPalette(int n) {
			Vector bins = new Vector();
			for (int i = 0; i < counts.length; i++) {
				if (counts[i] > 0) {
					bins.add(new Integer(i));
				}
			}
			// With no opaque pixels at all, black and white are returned so the palette is never
			// empty.
			if (bins.size() == 0) {
				return new int[] { 0, 0xffffff };
			}
			Vector boxes = new Vector();
			boxes.add(bins);
			while (boxes.size() < n) {
				Vector largest = null;
				long largestCount = -1;
				for (int i = 0; i < boxes.size(); i++) {
					Vector box = (Vector) boxes.get(i);
					long c = count(box);
					// Only boxes with more than one bin can be split; when none is left the loop
					// stops early and the palette has fewer than n colors.
					if (box.size() > 1 && c > largestCount) {
						largest = box;
						largestCount = c;
					}
				}
				if (largest == null) {
					break;
				}
				boxes.remove(largest);
				Vector[] halves = split(largest, largestCount);
				boxes.add(halves[0]);
				boxes.add(halves[1]);
			}
			int[] palette = new int[boxes.size()];
			for (int i = 0; i < palette.length; i++) {
				Vector box = (Vector) boxes.get(i);
				long c = 0, r = 0, g = 0, b = 0;
				for (int j = 0; j < box.size(); j++) {
					int bin = ((Integer) box.get(j)).intValue();
					c += counts[bin];
					r += sumR[bin];
					g += sumG[bin];
					b += sumB[bin];
				}
				// c is at least 1 because every bin in a box had a count above 0 when it was
				// gathered.
				palette[i] = ((int) (r / c) << 16) | ((int) (g / c) << 8) | (int) (b / c);
			}
			return palette;
		}

		long count(Vector box) {
			long c = 0;
			for (int i = 0; i < box.size(); i++) {
				c += counts[((Integer) box.get(i)).intValue()];
			}
			return c;
		}

		Vector[] split(Vector box, long total) {
			int[] min = { 31, 31, 31 };
			int[] max = { 0, 0, 0 };
			for (int i = 0; i < box.size(); i++) {
				int bin = ((Integer) box.get(i)).intValue();
				for (int k = 0; k < 3; k++) {
					// k 0, 1 and 2 take the red, green and blue 5-bit values at shifts 10, 5 and
					// 0.
					int v = (bin >> (10 - 5 * k)) & 31;
					min[k] = Math.min(min[k], v);
					max[k] = Math.max(max[k], v);
				}
			}
			int channel = 0;
			// A channel replaces the current one only when its range is strictly wider, so ties
			// favour red, then green.
			for (int k = 1; k < 3; k++) {
				if (max[k] - min[k] > max[channel] - min[channel]) {
					channel = k;
				}
			}
			final int shift = 10 - 5 * channel;
			Object[] sorted = box.toArray();
			Arrays.sort(sorted, new Comparator() {
				public int compare(Object o1, Object o2) {
					int v1 = (((Integer) o1).intValue() >> shift) & 31;
					int v2 = (((Integer) o2).intValue() >> shift) & 31;
					return v1 - v2;
				}
			});
			// Cut where half the pixels are below, keeping at least one bin on each side.
			long c = 0;
			int cut = 1;
			// The loop stops before the last bin so b is never empty, and cut is at least 1 so a
			// is never empty: counts 10, 1, 1 reach 10 at i 0, 10 * 2 >= 12, so cut is 1.
			for (int i = 0; i < sorted.length - 1; i++) {
				c += counts[((Integer) sorted[i]).intValue()];
				cut = i + 1;
				if (c * 2 >= total) {
					break;
				}
			}
			Vector a = new Vector();
			Vector b = new Vector();
			for (int i = 0; i < sorted.length; i++) {
				(i < cut ? a : b).add(sorted[i]);
			}
			return new Vector[] { a, b };
		}
	}

	/**
	 * Maps colors to their nearest palette entry, optionally spreading the error to the neighbours
	 * (Floyd-Steinberg).
	 */
	static class ColorMapper {
		int[] palette;
		/**
		 * The nearest entry of each 5-bit color, or -1 until it is first needed.
		 */
		int[] cache = new int[32768];

		ColorMapper(int[] palette) {
			this.palette = palette;
			Arrays.fill(cache, -1);
		}

		/**
		 * Every color of one 5-bit bin gets the same answer because the distance is measured from
		 * the bin's centre (low 3 bits replaced by 4), so a cached index holds for the whole bin;
		 * ties keep the lower index.
		 */
		int nearest(int r, int g, int b) {
			int bin = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
			if (cache[bin] >= 0) {
				return cache[bin];
			}
			int best = 0;
			int bestDistance = Integer.MAX_VALUE;
			int cr = (r & ~7) + 4, cg = (g & ~7) + 4, cb = (b & ~7) + 4;
			for (int i = 0; i < palette.length; i++) {
				int dr = cr - ((palette[i] >> 16) & 0xff);
				int dg = cg - ((palette[i] >> 8) & 0xff);
				int db = cb - (palette[i] & 0xff);
				int d = dr * dr + dg * dg + db * db;
				if (d < bestDistance) {
					bestDistance = d;
					best = i;
				}
			}
			cache[bin] = best;
			return best;
		}

		void map(int[] pixels, int w, int h, boolean diffusion, int transparentIndex, byte[] dest) {
			// Two rows of error sums, current then next, each with one spare 3-channel cell on
			// both ends so x - 1 and x + 1 never leave the array.
			int[] errors = diffusion ? new int[(w + 2) * 2 * 3] : null;
			for (int y = 0; y < h; y++) {
				if (diffusion) {
					// The row below becomes the current row.
					System.arraycopy(errors, (w + 2) * 3, errors, 0, (w + 2) * 3);
					Arrays.fill(errors, (w + 2) * 3, errors.length, 0);
				}
				for (int x = 0; x < w; x++) {
					int p = pixels[y * w + x];
					// Transparent pixels take no error and spread none.
					if (transparentIndex >= 0 && (p >>> 24) < 128) {
						dest[y * w + x] = (byte) transparentIndex;
						continue;
					}
					int r = (p >> 16) & 0xff;
					int g = (p >> 8) & 0xff;
					int b = p & 0xff;
					if (diffusion) {
						int e = (x + 1) * 3;
						// The sums hold sixteenths, as the weights 7, 3, 5 and 1 add to 16, hence
						// the division.
						r = clamp(r + errors[e] / 16);
						g = clamp(g + errors[e + 1] / 16);
						b = clamp(b + errors[e + 2] / 16);
					}
					int index = nearest(r, g, b);
					dest[y * w + x] = (byte) index;
					if (diffusion) {
						int er = r - ((palette[index] >> 16) & 0xff);
						int eg = g - ((palette[index] >> 8) & 0xff);
						int eb = b - (palette[index] & 0xff);
						// A red error of 16 adds 7 * 16 = 112 to the right cell, which becomes +7
						// after the division; the rest goes below-left, below and below-right.
						spread(errors, (x + 2) * 3, er, eg, eb, 7);
						int below = (w + 2) * 3;
						spread(errors, below + x * 3, er, eg, eb, 3);
						spread(errors, below + (x + 1) * 3, er, eg, eb, 5);
						spread(errors, below + (x + 2) * 3, er, eg, eb, 1);
					}
				}
			}
		}

		static void spread(int[] errors, int i, int r, int g, int b, int weight) {
			errors[i] += r * weight;
			errors[i + 1] += g * weight;
			errors[i + 2] += b * weight;
		}

		static int clamp(int v) {
			return v < 0 ? 0 : (v > 255 ? 255 : v);
		}
	}
}
