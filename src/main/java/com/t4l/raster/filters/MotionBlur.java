/*
 * Smears an image along a line: for each pixel it samples n points one pixel apart along (cos
 * angle, sin angle), centred on the pixel, rounds each to the nearest pixel and averages all four
 * channels. Samples come from the unchanged px and results go to a separate array, so earlier
 * outputs never feed later ones.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.MotionBlurEditor;

import java.awt.image.BufferedImage;

/**
 * Averages each pixel with its neighbours along one direction. The amount, 0 to 1, sets the
 * length: 1 + amount*20 samples, rounded, centred on the pixel. The angle is in radians, 0
 * pointing right.
 */
public class MotionBlur extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float amount = 0.25f;
	float angle = 0;
	transient MotionBlurEditor editor;

	public MotionBlur() {
	}

	public MotionBlur(float amount, float angle) {
		this.amount = amount;
		this.angle = angle;
	}

	public String getName() {
		return "fxMotionBlur";
	}

	public float getAmount() { return amount; }
	public void setAmount(float f) { amount = f; }
	public float getAngle() { return angle; }
	public void setAngle(float f) { angle = f; }

	public boolean isUsed() {
		return Math.round(amount * 20) > 0;
	}

	public void filter(BufferedImage bi) {
		// amount 0.25 gives 1+5 = 6 samples; below 0.025 n is 1 and filter returns, as isUsed
		// reports.
		int n = 1 + Math.round(amount * 20);
		if (n <= 1)
			return;
		int w = bi.getWidth(), h = bi.getHeight();
		int[] px = getPixels(bi);
		int[] out = new int[px.length];
		// Image y grows downward, so a positive angle such as pi/2 points down on screen.
		double cos = Math.cos(angle), sin = Math.sin(angle);
		// For n=6 start is -2.5, giving offsets -2.5 to 2.5 around the pixel; an odd n such as 5
		// gives whole offsets -2 to 2.
		double start = -(n - 1) / 2.0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, r = 0, g = 0, b = 0;
				for (int k = 0; k < n; k++) {
					double d = start + k;
					// Rounded positions can hit one pixel twice, and positions past an edge are
					// moved to it by pixel, so border pixels weigh more near the edges.
					int p = pixel(px, w, h, (int) Math.round(x + d * cos), (int) Math.round(y + d * sin));
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				// Each channel sum is at most n*255, so every rounded mean stays in 0..255.
				out[y * w + x] = (Math.round(a / (float) n) << 24) | (Math.round(r / (float) n) << 16) | (Math.round(g / (float) n) << 8)
						| Math.round(b / (float) n);
			}
		}
		setPixels(bi, out);
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new MotionBlurEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e instanceof MotionBlurEditor) {
			editor = (MotionBlurEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new MotionBlurEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		MotionBlur c = (MotionBlur) super.clone();
		// The copy keeps amount and angle but no editor; getEditor later makes one bound to the
		// copy.
		c.editor = null;
		return c;
	}
}
