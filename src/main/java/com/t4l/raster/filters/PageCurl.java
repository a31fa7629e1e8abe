package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.PageCurlEditor;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Folds one corner of the image over, along a 45 degree line. The size, 0 to 1, is the distance
 * of the fold from the corner as a part of the shorter side, counted as |dx|+|dy|. The area cut
 * off shows the background colour (null for transparent); the folded flap shows the back of the
 * cut area, mirrored over the fold and lightened toward white by the amount, 0 to 1. Corners: 1
 * upper left, 2 upper right, 3 lower left, 4 lower right.
 */
public class PageCurl extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float amount = 0.5f;
	float size = 0.3f;
	int corner = 4;
	Color color = null;
	transient PageCurlEditor editor;

	public PageCurl() {
	}

	public PageCurl(float amount, float size, int corner, Color color) {
		this.amount = amount;
		this.size = size;
		this.corner = corner;
		this.color = color;
	}

	public String getName() {
		return "fxPageCurl";
	}

	public float getAmount() { return amount; }
	public void setAmount(float f) { amount = f; }
	public float getSize() { return size; }
	public void setSize(float f) { size = f; }
	public int getCorner() { return corner; }
	public void setCorner(int c) { corner = c; }
	public Color getColor() { return color; }
	public void setColor(Color c) { color = c; }

	public boolean isUsed() {
		return size > 0;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int s = Math.round(size * Math.min(w, h));
		if (s <= 0)
			return;
		boolean left = corner == 1 || corner == 3, top = corner == 1 || corner == 2;
		int cx = left ? 0 : w - 1, cy = top ? 0 : h - 1;
		int sx = left ? 1 : -1, sy = top ? 1 : -1;
		int bg = color == null ? 0 : color.getRGB();
		int[] px = getPixels(bi);
		int[] out = px.clone();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int d = Math.abs(x - cx) + Math.abs(y - cy);
				if (d < s) {
					out[y * w + x] = bg;
				} else if (d < 2 * s) {
					int k = d - s;
					int p = pixel(px, w, h, x - k * sx, y - k * sy);
					int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
					r = Math.round(r + (255 - r) * amount);
					g = Math.round(g + (255 - g) * amount);
					b = Math.round(b + (255 - b) * amount);
					out[y * w + x] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
				}
			}
		}
		setPixels(bi, out);
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new PageCurlEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e instanceof PageCurlEditor) {
			editor = (PageCurlEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new PageCurlEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		PageCurl c = (PageCurl) super.clone();
		c.editor = null;
		return c;
	}
}
