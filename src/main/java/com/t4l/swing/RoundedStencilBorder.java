/*
 * Paints a rounded outline inside the component's edge: an antialiased line in the given colour,
 * then a second line one pixel further in at a third of that colour's alpha, with a 2-pixel inset
 * on every side.
 */
package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A one-pixel rounded outline in one colour, drawn inside the component's
 * edge, with a fainter inner line.
 */
public class RoundedStencilBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	protected Color color;
	protected int arc = 6;

	public RoundedStencilBorder(Color color) {
		this.color = color;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(1));
		g2.setColor(color);
		// The half-pixel offsets put the 1-pixel stroke on whole pixel rows; with width-1 the line
		// runs from x+.5 to x+width-.5.
		g2.draw(new RoundRectangle2D.Float(x + .5f, y + .5f, width - 1, height - 1, arc, arc));
		// With an alpha of 255 the inner line gets 85.
		g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 3));
		// The arc shrinks by 2 here so the inner curve follows the outer one.
		g2.draw(new RoundRectangle2D.Float(x + 1.5f, y + 1.5f, width - 3, height - 3, arc - 2, arc - 2));
		g2.dispose();
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(2, 2, 2, 2);
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		// Fills the caller's Insets instead of making a new one.
		insets.top = insets.left = insets.bottom = insets.right = 2;
		return insets;
	}
}
