package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * A filter that changes the pixels of a BufferedImage in place. Filters are stored in documents
 * (VisualMember's "filter" value, and the document's global filter under IMAGEFILTER_GLOBAL_KEY)
 * through serialization, so every field that is not a parameter of the filter must be transient.
 */
public abstract class ImageFilter implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The document value holding the filter that applies to the whole document (the project
	 * chroma key).
	 */
	public static final String IMAGEFILTER_GLOBAL_KEY = "imagefilter.global";

	/**
	 * Held while a filter works on an image; previewFilter takes it so a preview is never drawn
	 * while the same filter runs elsewhere.
	 */
	protected transient Object syncLock = new Object();

	public ImageFilter() {
	}

	/**
	 * The key of the filter's user readable name, such as "fxColoredPencil".
	 */
	public abstract String getName();

	/**
	 * Changes the pixels of the image in place.
	 */
	public abstract void filter(BufferedImage bi);

	public abstract ImageFilterEditor getEditor();

	public abstract void setEditor(ImageFilterEditor editor);

	/**
	 * A copy with the same parameters and its own lock. Subclasses drop their editor from the copy.
	 */
	public Object clone() throws CloneNotSupportedException {
		ImageFilter f = (ImageFilter) super.clone();
		f.syncLock = new Object();
		return f;
	}

	/**
	 * Filters the preview image for the area rect of bi at the given magnification. Returns true
	 * when preview holds the result, false when bi was filtered instead. By default only the
	 * preview is filtered.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double magnification) {
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}

	/**
	 * Drops whatever a filter keeps between two runs. The base keeps nothing.
	 */
	public void reset() {
	}

	/**
	 * Whether this filter changes an image at all. A filter with neutral parameters returns
	 * false, so the member that holds it need not be filtered.
	 */
	public boolean isUsed() {
		return true;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		syncLock = new Object();
	}

	/**
	 * Helpers shared by the filters.
	 */
	static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	static int[] getPixels(BufferedImage bi) {
		return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
	}

	/** The pixel at x, y, with coordinates outside the image moved to its nearest edge. */
	static int pixel(int[] px, int w, int h, int x, int y) {
		x = x < 0 ? 0 : (x >= w ? w - 1 : x);
		y = y < 0 ? 0 : (y >= h ? h - 1 : y);
		return px[y * w + x];
	}

	static void setPixels(BufferedImage bi, int[] pixels) {
		bi.setRGB(0, 0, bi.getWidth(), bi.getHeight(), pixels, 0, bi.getWidth());
	}
}
