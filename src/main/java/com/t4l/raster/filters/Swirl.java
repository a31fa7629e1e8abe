package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.SwirlEditor;

import java.awt.image.BufferedImage;

/**
 * Turns the image around its centre, most at the centre and not at all at the edge of the
 * circle. The diameter is a part of the shorter side; the angle, 0 to 1, is the turn at the
 * centre as a part of a full circle. A pixel at distance r inside the radius R shows the pixel
 * turned back by angle*2*pi*(1 - r/R)^2.
 */
public class Swirl extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float diameter = 0.8f;
	float angle = 0.25f;
	transient SwirlEditor editor;

	public Swirl() {
	}

	public Swirl(float diameter, float angle) {
		this.diameter = diameter;
		this.angle = angle;
	}

	public String getName() {
		return "fxSwirl";
	}

	public float getDiameter() { return diameter; }
	public void setDiameter(float f) { diameter = f; }
	public float getAngle() { return angle; }
	public void setAngle(float f) { angle = f; }

	public boolean isUsed() {
		return diameter > 0 && angle != 0;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0;
		double radius = diameter * Math.min(w, h) / 2;
		if (radius <= 0 || angle == 0)
			return;
		int[] px = getPixels(bi);
		int[] out = px.clone();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double dx = x - cx, dy = y - cy;
				double r = Math.sqrt(dx * dx + dy * dy);
				if (r >= radius)
					continue;
				double t = 1 - r / radius;
				double theta = -angle * 2 * Math.PI * t * t;
				double cos = Math.cos(theta), sin = Math.sin(theta);
				out[y * w + x] = pixel(px, w, h, (int) Math.round(cx + dx * cos - dy * sin), (int) Math.round(cy + dx * sin + dy * cos));
			}
		}
		setPixels(bi, out);
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new SwirlEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e instanceof SwirlEditor) {
			editor = (SwirlEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new SwirlEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		Swirl c = (Swirl) super.clone();
		c.editor = null;
		return c;
	}
}
