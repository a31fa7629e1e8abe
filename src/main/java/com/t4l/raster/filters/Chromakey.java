package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ChromakeyEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Makes the pixels near one colour transparent. The range runs from -1 (only that exact colour)
 * to 1 (every colour); it is the largest distance, as a part of the distance from black to white,
 * at which a colour is still keyed out, mapped from -1..1 to 0..1. As the document's global filter
 * (globalKey) it applies to every member.
 */
public class Chromakey extends ImageFilter {
	private static final long serialVersionUID = 1L;

	public static final Color DEFAULT_COLOR = Color.green;
	public static final float DEFAULT_RANGE = -0.5f;

	boolean chromaKeying = true;
	Color chromaKeyColor = DEFAULT_COLOR;
	float chromaRange = DEFAULT_RANGE;
	boolean globalKey = false;
	transient ChromakeyEditor editor;

	public String getName() {
		return "fxChromakey";
	}

	public boolean isChromaKeying() { return chromaKeying; }
	public void setChromaKeying(boolean b) { chromaKeying = b; }
	public Color getChromaKeyColor() { return chromaKeyColor; }
	public void setChromaKeyColor(Color c) { chromaKeyColor = c; }
	public float getChromaRange() { return chromaRange; }
	public void setChromaRange(float f) { chromaRange = f; }
	public boolean isGlobalKey() { return globalKey; }
	public void setGlobalKey(boolean b) { globalKey = b; }

	public boolean isUsed() {
		return chromaKeying;
	}

	public void filter(BufferedImage bi) {
		if (!chromaKeying)
			return;
		int[] px = getPixels(bi);
		key(px, chromaKeyColor, chromaRange);
		setPixels(bi, px);
	}

	/**
	 * Clears the alpha of every pixel whose colour lies within the range of the key colour.
	 */
	static void key(int[] px, Color keyColor, float range) {
		if (keyColor == null)
			return;
		double max = (range + 1) / 2 * Math.sqrt(3) * 255;
		int kr = keyColor.getRed(), kg = keyColor.getGreen(), kb = keyColor.getBlue();
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			int dr = ((p >> 16) & 0xff) - kr, dg = ((p >> 8) & 0xff) - kg, db = (p & 0xff) - kb;
			if (Math.sqrt(dr * dr + dg * dg + db * db) <= max)
				px[i] = p & 0x00ffffff;
		}
	}

	static boolean chromaEquals(boolean keying1, Color c1, float range1, boolean keying2, Color c2, float range2) {
		return keying1 == keying2 && range1 == range2 && (c1 == null ? c2 == null : c1.equals(c2));
	}

	public boolean chromaEquals(MultiFilter f) {
		return chromaEquals(chromaKeying, chromaKeyColor, chromaRange, f.chromaKeying, f.chromaKeyColor, f.chromaRange);
	}

	/**
	 * A MultiFilter that keys as this filter does and follows the global values.
	 */
	public MultiFilter createAsMultiFilter() {
		MultiFilter f = new MultiFilter();
		f.setChromaKeying(chromaKeying);
		f.setChromaKeyColor(chromaKeyColor);
		f.setChromaRange(chromaRange);
		f.setChromaDefaults(true);
		return f;
	}

	/**
	 * Copies the chroma values of the first Chromakey or MultiFilter in source into every
	 * Chromakey and MultiFilter of dest. Without such a source, keying is turned off in dest.
	 */
	public static void replaceChromaValues(ImageFilter[] source, ImageFilter[] dest) {
		boolean keying = false;
		Color color = DEFAULT_COLOR;
		float range = DEFAULT_RANGE;
		for (int i = 0; source != null && i < source.length; i++) {
			if (source[i] instanceof Chromakey) {
				Chromakey c = (Chromakey) source[i];
				keying = c.chromaKeying;
				color = c.chromaKeyColor;
				range = c.chromaRange;
				break;
			} else if (source[i] instanceof MultiFilter) {
				MultiFilter m = (MultiFilter) source[i];
				keying = m.chromaKeying;
				color = m.chromaKeyColor;
				range = m.chromaRange;
				break;
			}
		}
		for (int i = 0; dest != null && i < dest.length; i++) {
			if (dest[i] instanceof Chromakey) {
				Chromakey c = (Chromakey) dest[i];
				c.chromaKeying = keying;
				c.chromaKeyColor = color;
				c.chromaRange = range;
			} else if (dest[i] instanceof MultiFilter) {
				MultiFilter m = (MultiFilter) dest[i];
				m.chromaKeying = keying;
				m.chromaKeyColor = color;
				m.chromaRange = range;
			}
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Chromakey))
			return false;
		Chromakey c = (Chromakey) obj;
		return c.globalKey == globalKey && chromaEquals(chromaKeying, chromaKeyColor, chromaRange, c.chromaKeying, c.chromaKeyColor, c.chromaRange);
	}

	public int hashCode() {
		return (chromaKeyColor == null ? 0 : chromaKeyColor.hashCode()) ^ Float.floatToIntBits(chromaRange) ^ (chromaKeying ? 1 : 2) ^ (globalKey ? 4 : 8);
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new ChromakeyEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e instanceof ChromakeyEditor) {
			editor = (ChromakeyEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new ChromakeyEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		Chromakey c = (Chromakey) super.clone();
		c.editor = null;
		return c;
	}
}
