package com.t4l.raster.paint;

import com.t4l.image.ImageUtilities;
import com.t4l.net.AuthenticatingURL;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * A brush shaped by a snippet (a stored VisualMember). The snippet is read on first use. A dab
 * takes its alpha from the rendered snippet; a 3D brush also keeps the snippet's shading by
 * scaling the paint with the brightness of each rendered pixel.
 */
public class VisualBrush extends AbstractBrush {
	/** Softness fades by distance from the centre, on a circle. */
	public static final int SOFTNESS_RADIAL = 0;
	/** Softness fades by |dx|+|dy|. */
	public static final int SOFTNESS_DIAMOND = 1;
	/** Softness fades by the larger of |dx| and |dy|. */
	public static final int SOFTNESS_MAX_RADIAL = 2;

	URL url;
	String name;
	boolean softness;
	boolean threeD;
	int softnessType;
	/** The spacing that softness widens, or -1. */
	double spacing = -1;
	/** The spacing used as it is when there is no other, or -1. */
	double fixedSpacing = -1;
	VisualMember member;
	boolean loaded = false;

	public VisualBrush(URL url, String name, boolean softness, boolean threeD, int softnessType) {
		this(url, name, softness, threeD, softnessType, -1, -1);
	}

	public VisualBrush(URL url, String name, boolean softness, boolean threeD, int softnessType, double spacing, double fixedSpacing) {
		this.url = url;
		this.name = name;
		this.softness = softness;
		this.threeD = threeD;
		this.softnessType = softnessType;
		this.spacing = spacing;
		this.fixedSpacing = fixedSpacing;
	}

	public String getName() {
		return name;
	}

	public boolean hasSoftness() {
		return softness;
	}

	public boolean has3D() {
		return threeD;
	}

	public int getSoftnessType() {
		return softnessType;
	}

	/**
	 * The snippet's member, or null when it cannot be read.
	 */
	synchronized VisualMember getMember() {
		if (!loaded) {
			loaded = true;
			try {
				if (url != null) {
					VisualMember[] m = VisualMember.createVisualMember(new AuthenticatingURL(url), null);
					if (m != null && m.length > 0)
						member = m[0];
				}
			} catch (Exception e) {
				System.err.println("VisualBrush: unable to read " + url + ": " + e);
			}
		}
		return member;
	}

	/**
	 * The size of the snippet, or 100x100 when it cannot be read.
	 */
	public Dimension getDimension() {
		VisualMember m = getMember();
		if (m == null)
			return new Dimension(100, 100);
		Rectangle2D r = m.getBounds();
		return new Dimension(Math.max(1, (int) Math.ceil(r.getWidth())), Math.max(1, (int) Math.ceil(r.getHeight())));
	}

	public BufferedImage getImage(BufferedImage target, Paint fill) {
		Dimension d = getDimension();
		if (target == null)
			target = ImageUtilities.checkoutImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
		int w = target.getWidth(), h = target.getHeight();
		Graphics2D g = target.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, w, h);
		g.setComposite(AlphaComposite.SrcOver);
		VisualMember m = getMember();
		if (m == null) {
			// Without its snippet the brush is a plain disc.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(java.awt.Color.white);
			g.fillOval(0, 0, w, h);
		} else {
			g.setRenderingHints(ImageUtilities.qualityHints);
			g.scale(w / (double) d.width, h / (double) d.height);
			m.paint(g, true);
		}
		g.dispose();

		BufferedImage paint = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D pg = paint.createGraphics();
		pg.setPaint(fill);
		pg.fillRect(0, 0, w, h);
		pg.dispose();

		int[] shape = target.getRGB(0, 0, w, h, null, 0, w);
		int[] color = paint.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < shape.length; i++) {
			int s = shape[i];
			int a = ((s >>> 24) * (color[i] >>> 24)) / 255;
			int r = (color[i] >> 16) & 0xff, gr = (color[i] >> 8) & 0xff, b = color[i] & 0xff;
			if (threeD) {
				int lum = (((s >> 16) & 0xff) * 30 + ((s >> 8) & 0xff) * 59 + (s & 0xff) * 11) / 100;
				r = r * lum / 255;
				gr = gr * lum / 255;
				b = b * lum / 255;
			}
			shape[i] = (a << 24) | (r << 16) | (gr << 8) | b;
		}
		target.setRGB(0, 0, w, h, shape, 0, w);
		return target;
	}

	/**
	 * The dab with its alpha faded toward the edge: over the outer softness percent of the
	 * distance from the centre, measured by the softness type.
	 */
	public BufferedImage getImage(BufferedImage target, Paint fill, double softnessAmount) {
		target = getImage(target, fill);
		if (!softness || softnessAmount <= 0)
			return target;
		int w = target.getWidth(), h = target.getHeight();
		double band = Math.min(1, softnessAmount / 100);
		int[] px = target.getRGB(0, 0, w, h, null, 0, w);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double dx = Math.abs((x + 0.5) / w * 2 - 1), dy = Math.abs((y + 0.5) / h * 2 - 1);
				double dist;
				if (softnessType == SOFTNESS_DIAMOND)
					dist = dx + dy;
				else if (softnessType == SOFTNESS_MAX_RADIAL)
					dist = Math.max(dx, dy);
				else
					dist = Math.sqrt(dx * dx + dy * dy);
				double f = dist <= 1 - band ? 1 : Math.max(0, (1 - dist) / band);
				int p = px[y * w + x];
				px[y * w + x] = ((int) Math.round((p >>> 24) * f) << 24) | (p & 0xffffff);
			}
		}
		target.setRGB(0, 0, w, h, px, 0, w);
		return target;
	}

	public double calculateSpacing(double softnessAmount) {
		if (spacing > 0)
			return spacing + spacing * softnessAmount * 0.01;
		if (fixedSpacing > 0)
			return fixedSpacing;
		return super.calculateSpacing();
	}
}
