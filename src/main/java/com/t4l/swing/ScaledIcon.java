/*
 * Wraps another Icon and reports and paints it scaled by a float factor. Width and height are the
 * inner size times the scale, rounded. Painting draws the inner icon through a scaled copy of the
 * Graphics.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An Icon that paints another Icon at a scale.
 */
public class ScaledIcon implements Icon {
	protected Icon icon;
	protected float scale;

	public ScaledIcon(Icon icon) {
		this(icon, 1);
	}

	public ScaledIcon(Icon icon, float scale) {
		this.icon = icon;
		this.scale = scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getScale() {
		return scale;
	}

	public Icon getIcon() {
		return icon;
	}

	public int getIconWidth() {
		// Example: a 16-pixel icon at scale 1.5 reports 24; at scale 1.1 it reports 17.6, rounded
		// to 18.
		return Math.round(icon.getIconWidth() * scale);
	}

	public int getIconHeight() {
		return Math.round(icon.getIconHeight() * scale);
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (scale == 1) {
			icon.paintIcon(c, g, x, y);
			return;
		}
		// The copy is scaled and then disposed, so the caller's transform and hints stay as they
		// were.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.translate(x, y);
		g2.scale(scale, scale);
		icon.paintIcon(c, g2, 0, 0);
		g2.dispose();
	}
}
