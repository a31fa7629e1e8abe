/*
 * Scales each pixel's alpha by the amount and keeps its colour bits; an amount of 1 leaves the
 * image as it is, which isUsed reports.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.OpacityEditor;

import java.awt.image.BufferedImage;

/**
 * Multiplies the alpha of every pixel by the amount, 0 to 1.
 */
public class Opacity extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float amount = 0.5f;
	transient OpacityEditor editor;

	public Opacity() {
	}

	public Opacity(float amount) {
		this.amount = amount;
	}

	public String getName() {
		return "fxOpacity";
	}

	public float getAmount() { return amount; }
	public void setAmount(float f) { amount = f; }

	public boolean isUsed() {
		return amount != 1;
	}

	public void filter(BufferedImage bi) {
		int[] px = getPixels(bi);
		// The unsigned shift reads alpha as 0 to 255, so alpha 200 at amount 0.5 becomes 100; the
		// mask 0xffffff keeps red, green and blue.
		for (int i = 0; i < px.length; i++)
			px[i] = (clamp(Math.round((px[i] >>> 24) * amount)) << 24) | (px[i] & 0xffffff);
		setPixels(bi, px);
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new OpacityEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e instanceof OpacityEditor) {
			editor = (OpacityEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new OpacityEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		Opacity c = (Opacity) super.clone();
		// Cleared so the copy builds its own editor.
		c.editor = null;
		return c;
	}
}
