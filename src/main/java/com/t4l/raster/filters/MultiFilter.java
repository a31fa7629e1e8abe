package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.AlphaComposite;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;

/**
 * The filter chain of a member: an optional stored image, a chroma key, then brightness,
 * contrast, hue, saturation and lightness, then sharpening. Every adjustment runs from -1 to 1,
 * and 0 leaves the image as it is.
 * <P>The stored image replaces what the member paints; older filters that cannot be redone
 * (Negative, MergeImage) are baked into it when a document is read.
 */
public class MultiFilter extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float sharpen, lightness, contrast, hue, saturate, brightness;
	boolean chromaKeying = false;
	Color chromaKeyColor = Chromakey.DEFAULT_COLOR;
	float chromaRange = Chromakey.DEFAULT_RANGE;
	/** True while the chroma values follow those of the document's global filter. */
	boolean chromaDefaults = false;
	transient BufferedImage image;
	transient ImageFilterEditor editor;

	public MultiFilter() {
	}

	public MultiFilter(float sharpen, float lightness, float contrast, float hue, float saturate) {
		this.sharpen = sharpen;
		this.lightness = lightness;
		this.contrast = contrast;
		this.hue = hue;
		this.saturate = saturate;
	}

	public String getName() {
		return "fxMultiFilter";
	}

	public float getBrightness() { return brightness; }
	public void setBrightness(float f) { brightness = f; }
	public float getLightness() { return lightness; }
	public void setLightness(float f) { lightness = f; }
	public float getContrast() { return contrast; }
	public void setContrast(float f) { contrast = f; }
	public float getHue() { return hue; }
	public void setHue(float f) { hue = f; }
	public float getSaturate() { return saturate; }
	public void setSaturate(float f) { saturate = f; }
	public float getSharpen() { return sharpen; }
	public void setSharpen(float f) { sharpen = f; }

	public boolean isChromaKeying() { return chromaKeying; }
	public void setChromaKeying(boolean b) { chromaKeying = b; }
	public Color getChromaKeyColor() { return chromaKeyColor; }
	public void setChromaKeyColor(Color c) { chromaKeyColor = c; }
	public float getChromaRange() { return chromaRange; }
	public void setChromaRange(float f) { chromaRange = f; }
	public boolean isChromaDefaults() { return chromaDefaults; }
	public void setChromaDefaults(boolean b) { chromaDefaults = b; }

	/**
	 * The image that replaces the member's own rendering, or null.
	 */
	public void setImage(BufferedImage bi) {
		image = bi;
	}

	public BufferedImage getImage() {
		return image;
	}

	public boolean chromaEquals(MultiFilter f) {
		return Chromakey.chromaEquals(chromaKeying, chromaKeyColor, chromaRange, f.chromaKeying, f.chromaKeyColor, f.chromaRange);
	}

	public boolean isUsed() {
		return image != null || chromaKeying || sharpen != 0 || lightness != 0 || contrast != 0 || hue != 0 || saturate != 0
				|| brightness != 0;
	}

	public void filter(BufferedImage bi) {
		if (image != null) {
			Graphics2D g = bi.createGraphics();
			g.setComposite(AlphaComposite.Src);
			g.drawImage(image, 0, 0, bi.getWidth(), bi.getHeight(), null);
			g.dispose();
		}
		if (!chromaKeying && sharpen == 0 && lightness == 0 && contrast == 0 && hue == 0 && saturate == 0 && brightness == 0)
			return;
		int[] px = getPixels(bi);
		if (chromaKeying)
			Chromakey.key(px, chromaKeyColor, chromaRange);
		adjust(px, brightness, lightness, contrast, hue, saturate);
		if (sharpen != 0)
			px = sharpen(px, bi.getWidth(), bi.getHeight(), sharpen);
		setPixels(bi, px);
	}

	/**
	 * Brightness adds up to 255 to each channel; contrast scales the distance from 128 by 1+c
	 * (down to flat gray) or 1+4c; hue turns the colour by up to half a circle; saturation and
	 * lightness move toward full (or white) when positive and toward none (or black) when
	 * negative. Alpha is kept.
	 */
	static void adjust(int[] px, float brightness, float lightness, float contrast, float hue, float saturate) {
		if (brightness == 0 && lightness == 0 && contrast == 0 && hue == 0 && saturate == 0)
			return;
		float c = contrast >= 0 ? 1 + 4 * contrast : 1 + contrast;
		float[] hsl = new float[3];
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			float r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			if (brightness != 0) {
				r += brightness * 255;
				g += brightness * 255;
				b += brightness * 255;
			}
			if (contrast != 0) {
				r = 128 + (r - 128) * c;
				g = 128 + (g - 128) * c;
				b = 128 + (b - 128) * c;
			}
			int ri = clamp(Math.round(r)), gi = clamp(Math.round(g)), bi = clamp(Math.round(b));
			if (hue != 0 || saturate != 0 || lightness != 0) {
				toHSL(ri, gi, bi, hsl);
				hsl[0] += hue / 2;
				hsl[0] -= (float) Math.floor(hsl[0]);
				hsl[1] = saturate > 0 ? hsl[1] + (1 - hsl[1]) * saturate : hsl[1] * (1 + saturate);
				hsl[2] = lightness > 0 ? hsl[2] + (1 - hsl[2]) * lightness : hsl[2] * (1 + lightness);
				int rgb = fromHSL(hsl[0], hsl[1], hsl[2]);
				ri = (rgb >> 16) & 0xff;
				gi = (rgb >> 8) & 0xff;
				bi = rgb & 0xff;
			}
			px[i] = (p & 0xff000000) | (ri << 16) | (gi << 8) | bi;
		}
	}

	/** Hue, saturation and lightness, each 0 to 1. */
	static void toHSL(int r, int g, int b, float[] hsl) {
		float rf = r / 255f, gf = g / 255f, bf = b / 255f;
		float max = Math.max(rf, Math.max(gf, bf)), min = Math.min(rf, Math.min(gf, bf));
		float l = (max + min) / 2, h = 0, s = 0;
		float d = max - min;
		if (d > 0) {
			s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
			if (max == rf)
				h = (gf - bf) / d + (gf < bf ? 6 : 0);
			else if (max == gf)
				h = (bf - rf) / d + 2;
			else
				h = (rf - gf) / d + 4;
			h /= 6;
		}
		hsl[0] = h;
		hsl[1] = s;
		hsl[2] = l;
	}

	static int fromHSL(float h, float s, float l) {
		float r, g, b;
		if (s <= 0) {
			r = g = b = l;
		} else {
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			r = hueToRGB(p, q, h + 1 / 3f);
			g = hueToRGB(p, q, h);
			b = hueToRGB(p, q, h - 1 / 3f);
		}
		return (clamp(Math.round(r * 255)) << 16) | (clamp(Math.round(g * 255)) << 8) | clamp(Math.round(b * 255));
	}

	private static float hueToRGB(float p, float q, float t) {
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1 / 6f) return p + (q - p) * 6 * t;
		if (t < 1 / 2f) return q;
		if (t < 2 / 3f) return p + (q - p) * (2 / 3f - t) * 6;
		return p;
	}

	/**
	 * Moves each colour away from the mean of its 3x3 neighbourhood (by twice the amount) when
	 * positive, and toward it when negative. Edge pixels reuse their nearest neighbours.
	 */
	static int[] sharpen(int[] px, int w, int h, float amount) {
		int[] out = new int[px.length];
		float k = amount > 0 ? 2 * amount : amount;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sr = 0, sg = 0, sb = 0;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int q = px[Math.min(h - 1, Math.max(0, y + dy)) * w + Math.min(w - 1, Math.max(0, x + dx))];
						sr += (q >> 16) & 0xff;
						sg += (q >> 8) & 0xff;
						sb += q & 0xff;
					}
				}
				int p = px[y * w + x];
				int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
				r = clamp(Math.round(r + k * (r - sr / 9f)));
				g = clamp(Math.round(g + k * (g - sg / 9f)));
				b = clamp(Math.round(b + k * (b - sb / 9f)));
				out[y * w + x] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
			}
		}
		return out;
	}

	/**
	 * The editor is made by the program that shows it (it is not part of this package); this
	 * returns the one last attached with setEditor.
	 */
	public ImageFilterEditor getEditor() {
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		editor = e;
		if (e != null)
			e.setImageFilter(this);
	}

	/**
	 * The stored image is shared by the copy; the editor is not.
	 */
	public Object clone() throws CloneNotSupportedException {
		MultiFilter f = (MultiFilter) super.clone();
		f.editor = null;
		return f;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		byte[] png = null;
		if (image != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(image, "png", bytes);
			png = bytes.toByteArray();
		}
		out.writeObject(png);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		byte[] png = (byte[]) in.readObject();
		if (png != null)
			image = ImageIO.read(new ByteArrayInputStream(png));
	}
}
