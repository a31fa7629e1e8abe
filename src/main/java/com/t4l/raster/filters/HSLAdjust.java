/*
 * Shifts hue, saturation and lightness by passing its three values to MultiFilter.adjust, with
 * brightness and contrast at 0, on the whole image.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.HSLAdjustEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;

/**
 * Hue, saturation and lightness shifts from -1 to 1, 0 leaving the image unchanged; they act as
 * the same adjustments of a MultiFilter.
 */
public class HSLAdjust extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float hue, sat, lig;
	transient HSLAdjustEditor editor;

	public HSLAdjust() {
	}

	public HSLAdjust(float hue, float sat, float lig) {
		this.hue = hue;
		this.sat = sat;
		this.lig = lig;
	}

	public String getName() {
		return "fxHSLAdjust";
	}

	public float getHue() { return hue; }
	public void setHue(float f) { hue = f; }
	public float getSat() { return sat; }
	public void setSat(float f) { sat = f; }
	public float getLig() { return lig; }
	public void setLig(float f) { lig = f; }

	public boolean isUsed() {
		// With all three at 0, adjust would also return at once, so the member can skip filtering.
		return hue != 0 || sat != 0 || lig != 0;
	}

	public void filter(BufferedImage bi) {
		int[] px = getPixels(bi);
		// adjust takes brightness, lightness, contrast, hue, saturate in that order, so lig goes
		// second; hue 1 turns the colour by half a circle, red becoming cyan.
		MultiFilter.adjust(px, 0, lig, 0, hue, sat);
		setPixels(bi, px);
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new HSLAdjustEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		// An editor of another type is not adopted; a new HSLAdjustEditor bound to this filter
		// takes its place.
		if (e instanceof HSLAdjustEditor) {
			editor = (HSLAdjustEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new HSLAdjustEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		HSLAdjust c = (HSLAdjust) super.clone();
		c.editor = null;
		return c;
	}
}
