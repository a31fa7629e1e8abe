package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.RippleEditor;

import java.awt.image.BufferedImage;

/**
 * Circular waves around the centre of the image. The diameter, as a part of the longer side,
 * bounds the waves; the wavelength is a part of the radius; the amplitude is a part of half a
 * wavelength. A pixel at distance r inside the radius R shows the pixel at r + a*sin(2*pi*r/l)*
 * (1 - r/R) on the same ray; the waves fade out toward R.
 */
public class Ripple extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float diameter = 0.8f;
	float wavelength = 0.3f;
	float amplitude = 0.3f;
	transient RippleEditor editor;

	public Ripple() {
	}

	public Ripple(float diameter, float wavelength, float amplitude) {
		this.diameter = diameter;
		this.wavelength = wavelength;
		this.amplitude = amplitude;
	}

	public String getName() {
		return "fxRipple";
	}

	public float getDiameter() { return diameter; }
	public void setDiameter(float f) { diameter = f; }
	public float getWavelength() { return wavelength; }
	public void setWavelength(float f) { wavelength = f; }
	public float getAmplitude() { return amplitude; }
	public void setAmplitude(float f) { amplitude = f; }

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0;
		double radius = diameter * Math.max(w, h) / 2;
		double l = Math.max(1, wavelength * radius);
		double a = amplitude * l / 2;
		if (radius <= 0 || a == 0)
			return;
		int[] px = getPixels(bi);
		int[] out = px.clone();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double dx = x - cx, dy = y - cy;
				double r = Math.sqrt(dx * dx + dy * dy);
				if (r <= 0 || r >= radius)
					continue;
				double r2 = r + a * Math.sin(2 * Math.PI * r / l) * (1 - r / radius);
				out[y * w + x] = pixel(px, w, h, (int) Math.round(cx + dx * r2 / r), (int) Math.round(cy + dy * r2 / r));
			}
		}
		setPixels(bi, out);
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new RippleEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e instanceof RippleEditor) {
			editor = (RippleEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new RippleEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		Ripple c = (Ripple) super.clone();
		c.editor = null;
		return c;
	}
}
