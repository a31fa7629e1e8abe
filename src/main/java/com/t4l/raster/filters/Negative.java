package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;

/**
 * Inverts the colour of every pixel; alpha is kept.
 */
public class Negative extends ImageFilter {
	private static final long serialVersionUID = 1L;

	public String getName() {
		return "fxNegative";
	}

	public void filter(BufferedImage bi) {
		int[] px = getPixels(bi);
		for (int i = 0; i < px.length; i++)
			px[i] = px[i] ^ 0x00ffffff;
		setPixels(bi, px);
	}

	/**
	 * A negative has no parameters, so it has no editor.
	 */
	public ImageFilterEditor getEditor() {
		return null;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e != null)
			throw new IllegalArgumentException("A negative has no parameters to edit.");
	}
}
