package com.t4l.raster.paint;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.image.BufferedImage;

/**
 * A paint brush: the image of one dab in a given paint, and how far apart dabs are laid along a
 * stroke.
 */
public abstract class AbstractBrush {

	/**
	 * The distance between two dabs, as a part of the brush size, when a brush sets none.
	 */
	public static final double DEFAULT_SPACING = 0.25;

	public abstract String getName();

	/**
	 * The natural size of a dab.
	 */
	public abstract Dimension getDimension();

	/**
	 * Whether the edges of a dab can be softened.
	 */
	public abstract boolean hasSoftness();

	/**
	 * Whether the dab keeps the shading of its source, so it looks raised.
	 */
	public abstract boolean has3D();

	/**
	 * Draws one dab in the fill into target, which is made at the natural size when null, and
	 * returns it.
	 */
	public abstract BufferedImage getImage(BufferedImage target, Paint fill);

	/**
	 * A dab whose edges fade out over the given softness (0 to 100). Brushes without softness
	 * ignore it.
	 */
	public BufferedImage getImage(BufferedImage target, Paint fill, double softness) {
		return getImage(target, fill);
	}

	public double calculateSpacing() {
		return DEFAULT_SPACING;
	}

	public double calculateSpacing(double softness) {
		return calculateSpacing();
	}

	public String toString() {
		return getName();
	}
}
