/*
 * Blurs an image in place with two one-dimensional averaging passes, first along rows and then
 * along columns, which together average roughly a square of 2r+1 by 2r+1 pixels. filter reads the
 * pixels once, feeds each pass's new array into the next, and writes the last one back; the editor
 * is made on first use and dropped from clones.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.BlurEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;

/**
 * A box blur. The amount, 0 to 1, sets the radius: amount*10 pixels, rounded, so 0.1 averages
 * each pixel with one neighbour on every side. All four channels are averaged.
 */
public class Blur extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float amount = 0.2f;
	transient BlurEditor editor;

	public Blur() {
	}

	public Blur(float amount) {
		this.amount = amount;
	}

	public String getName() {
		return "fxBlur";
	}

	public float getAmount() { return amount; }
	public void setAmount(float f) { amount = f; }

	public boolean isUsed() {
		return Math.round(amount * 10) > 0;
	}

	public void filter(BufferedImage bi) {
		// amount 0.04 rounds to r=0 and leaves the image unchanged, as isUsed reports; 0.25 gives
		// r=3, because 2.5 rounds up, so each window holds 7 pixels.
		int r = Math.round(amount * 10);
		if (r <= 0)
			return;
		int w = bi.getWidth(), h = bi.getHeight();
		int[] px = getPixels(bi);
		px = pass(px, w, h, r, 1, 0);
		// This pass reads the row-blurred result, not the original, so for r=1 each output pixel
		// is close to the mean of its 3x3 square.
		px = pass(px, w, h, r, 0, 1);
		setPixels(bi, px);
	}

	/** Averages 2r+1 pixels along (dx, dy), edges repeating. */
	static int[] pass(int[] px, int w, int h, int r, int dx, int dy) {
		int[] out = new int[px.length];
		int n = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, rr = 0, g = 0, b = 0;
				for (int k = -r; k <= r; k++) {
					// pixel moves offsets past an edge to the edge, so at x=0 with r=2 the first
					// pixel is counted three times.
					int p = pixel(px, w, h, x + k * dx, y + k * dy);
					a += (p >>> 24);
					rr += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				// Each sum is at most n*255, so each rounded mean stays in 0..255 and the alpha
				// lands in the top byte.
				out[y * w + x] = (Math.round(a / (float) n) << 24) | (Math.round(rr / (float) n) << 16) | (Math.round(g / (float) n) << 8)
						| Math.round(b / (float) n);
			}
		}
		return out;
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new BlurEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e instanceof BlurEditor) {
			editor = (BlurEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new BlurEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		Blur c = (Blur) super.clone();
		c.editor = null;
		return c;
	}
}
