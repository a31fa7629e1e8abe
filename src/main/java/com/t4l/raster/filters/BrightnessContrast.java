/*
 * Maps two 0..1 values onto MultiFilter.adjust, so this filter and MultiFilter share one colour
 * routine, run on the whole image between getPixels and setPixels.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.BrightnessContrastEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;

/**
 * Brightness and contrast from 0 to 1, where 0.5 leaves the image unchanged. They act as a
 * MultiFilter with brightness and contrast of value*2-1.
 */
public class BrightnessContrast extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float brightness = 0.5f;
	float contrast = 0.5f;
	transient BrightnessContrastEditor editor;

	public BrightnessContrast() {
	}

	public BrightnessContrast(float brightness, float contrast) {
		this.brightness = brightness;
		this.contrast = contrast;
	}

	public String getName() {
		return "fxBrightnessContrast";
	}

	public float getBrightness() { return brightness; }
	public void setBrightness(float f) { brightness = f; }
	public float getContrast() { return contrast; }
	public void setContrast(float f) { contrast = f; }

	public boolean isUsed() {
		// Only exactly 0.5 counts as neutral, so a value of 0.5001 still sends the image through
		// filter.
		return brightness != 0.5f || contrast != 0.5f;
	}

	public void filter(BufferedImage bi) {
		int[] px = getPixels(bi);
		// value*2-1 maps 0..1 to -1..1: brightness 0.75 becomes 0.5 and adds 127.5 to each
		// channel, while contrast 0 becomes -1, scales by 1+c = 0 and flattens every colour to
		// gray 128.
		MultiFilter.adjust(px, brightness * 2 - 1, 0, contrast * 2 - 1, 0, 0);
		setPixels(bi, px);
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new BrightnessContrastEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e instanceof BrightnessContrastEditor) {
			editor = (BrightnessContrastEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new BrightnessContrastEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		BrightnessContrast c = (BrightnessContrast) super.clone();
		// The copy keeps the parameters but no editor; its getEditor makes a new one bound to the
		// copy.
		c.editor = null;
		return c;
	}
}
