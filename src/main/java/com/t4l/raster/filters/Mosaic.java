/*
 * Pixelates an image in place: it walks tiles of t by t pixels from the top left, sums each
 * channel over the tile and fills the tile with the rounded mean. Tiles at the right and bottom
 * edges are cut to the image, so their means cover fewer pixels. getTileSize sets t for both
 * isUsed and filter.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.MosaicEditor;

import java.awt.image.BufferedImage;

/**
 * Splits the image into square tiles, from the top left, and gives each tile the average of its
 * pixels. The amount, 0 to 0.9, sets the tile size: 1 + amount*10 pixels, rounded.
 */
public class Mosaic extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float amount = 0.3f;
	transient MosaicEditor editor;

	public Mosaic() {
	}

	public Mosaic(float amount) {
		this.amount = amount;
	}

	public String getName() {
		return "fxMosaic";
	}

	public float getAmount() { return amount; }
	public void setAmount(float f) { amount = f; }

	public boolean isUsed() {
		return getTileSize() > 1;
	}

	int getTileSize() {
		// amount 0.3 gives 1+3 = 4-pixel tiles; amounts below 0.05 round to 0 and give 1, which
		// leaves the image unchanged.
		return 1 + Math.round(amount * 10);
	}

	public void filter(BufferedImage bi) {
		int t = getTileSize();
		if (t <= 1)
			return;
		int w = bi.getWidth(), h = bi.getHeight();
		int[] px = getPixels(bi);
		for (int ty = 0; ty < h; ty += t) {
			for (int tx = 0; tx < w; tx += t) {
				// On a 10-pixel-wide image with t=4 the last tiles run from x=8 to 10, two pixels
				// wide.
				int x2 = Math.min(w, tx + t), y2 = Math.min(h, ty + t);
				long a = 0, r = 0, g = 0, b = 0;
				// tx<w and ty<h, so n is at least 1 and the divisions below never divide by zero.
				int n = (x2 - tx) * (y2 - ty);
				for (int y = ty; y < y2; y++) {
					for (int x = tx; x < x2; x++) {
						int p = px[y * w + x];
						a += p >>> 24;
						r += (p >> 16) & 0xff;
						g += (p >> 8) & 0xff;
						b += p & 0xff;
					}
				}
				int avg = (Math.round(a / (float) n) << 24) | (Math.round(r / (float) n) << 16) | (Math.round(g / (float) n) << 8)
						| Math.round(b / (float) n);
				// Writing into px in place is sound because each tile reads only its own pixels,
				// and finishes reading them, before overwriting them.
				for (int y = ty; y < y2; y++)
					for (int x = tx; x < x2; x++)
						px[y * w + x] = avg;
			}
		}
		setPixels(bi, px);
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new MosaicEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e instanceof MosaicEditor) {
			editor = (MosaicEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new MosaicEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		Mosaic c = (Mosaic) super.clone();
		c.editor = null;
		return c;
	}
}
