/*
 * Gives an image a painted look. For each pixel, the pixels in a square window around it are
 * sorted into brightness levels, and each level counts its pixels and sums their red, green and
 * blue. The pixel then takes the mean colour of the fullest level, keeping its own alpha. Results
 * go to a separate array, so every window reads unfiltered pixels. The editor is made on demand
 * and dropped on clone.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.OilPaintEditor;

import java.awt.image.BufferedImage;

/**
 * Each pixel takes the mean colour of the most common brightness level around it. The amount, 0
 * to 1, sets the radius (amount*5 pixels, rounded); the variation, 0 to 1, sets how many
 * brightness levels are told apart (2 + variation*30, rounded). Alpha is kept.
 */
public class OilPaint extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float amount = 0.4f;
	float variation = 0.5f;
	transient OilPaintEditor editor;

	public OilPaint() {
	}

	public OilPaint(float amount, float variation) {
		this.amount = amount;
		this.variation = variation;
	}

	public String getName() {
		return "fxOilPaint";
	}

	public float getAmount() { return amount; }
	public void setAmount(float f) { amount = f; }
	public float getVariation() { return variation; }
	public void setVariation(float f) { variation = f; }

	public boolean isUsed() {
		// Agrees with the early return in filter: an amount below 0.1 rounds to radius 0, e.g.
		// 0.09*5 = 0.45 becomes 0.
		return Math.round(amount * 5) > 0;
	}

	public void filter(BufferedImage bi) {
		int radius = Math.round(amount * 5);
		if (radius <= 0)
			return;
		// The defaults give 2 + round(15) = 17 levels.
		int levels = 2 + Math.round(variation * 30);
		int w = bi.getWidth(), h = bi.getHeight();
		int[] px = getPixels(bi);
		int[] out = new int[px.length];
		int[] count = new int[levels];
		int[] sr = new int[levels], sg = new int[levels], sb = new int[levels];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				java.util.Arrays.fill(count, 0);
				java.util.Arrays.fill(sr, 0);
				java.util.Arrays.fill(sg, 0);
				java.util.Arrays.fill(sb, 0);
				// The window is clipped at the image edges, so border pixels see fewer neighbours;
				// radius 2 gives at most 5x5.
				for (int yy = Math.max(0, y - radius); yy <= Math.min(h - 1, y + radius); yy++) {
					for (int xx = Math.max(0, x - radius); xx <= Math.min(w - 1, x + radius); xx++) {
						int p = px[yy * w + xx];
						int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
						// Three channels sum to at most 765, below 768, so level stays under
						// levels; white at 17 levels gives 765*17/768 = 16.
						int level = (r + g + b) * levels / (3 * 256);
						count[level]++;
						sr[level] += r;
						sg[level] += g;
						sb[level] += b;
					}
				}
				int best = 0;
				// The strict comparison keeps the darker level on a tie.
				for (int i = 1; i < levels; i++)
					if (count[i] > count[best])
						best = i;
				// n is at least 1, since the window always holds the pixel itself.
				int n = count[best];
				out[y * w + x] = (px[y * w + x] & 0xff000000) | (Math.round(sr[best] / (float) n) << 16) | (Math.round(sg[best] / (float) n) << 8)
						| Math.round(sb[best] / (float) n);
			}
		}
		setPixels(bi, out);
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new OilPaintEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e instanceof OilPaintEditor) {
			editor = (OilPaintEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new OilPaintEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		OilPaint c = (OilPaint) super.clone();
		// Cleared so the copy builds its own editor in getEditor instead of sharing this one.
		c.editor = null;
		return c;
	}
}
