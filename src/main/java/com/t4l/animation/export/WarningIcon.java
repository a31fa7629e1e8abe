/*
 * Wraps another Swing icon, taking its size and painting from it, and when the decoration flag is
 * set paints a yellow, black-outlined triangle with an exclamation mark over the icon's lower
 * right corner. The flag is read on each paint, so changing it shows only after the next repaint.
 */
package com.t4l.animation.export;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;

/**
 * An icon that can show a small warning triangle over the lower right corner of another icon.
 */
public class WarningIcon implements Icon {
	Icon icon;
	boolean showDecoration = false;

	public WarningIcon(Icon icon) {
		this.icon = icon;
	}

	public void setShowDecoration(boolean b) {
		showDecoration = b;
	}

	public boolean isShowingDecoration() {
		return showDecoration;
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x, y);
		if (!showDecoration) {
			return;
		}
		// The triangle is 40% of the smaller side, at least 8 pixels.
		int size = Math.max(8, Math.min(getIconWidth(), getIconHeight()) * 2 / 5);
		// For a 32×32 icon, size is 12 (32*2/5), so the triangle fills x+20..x+32 and y+20..y+32.
		float left = x + getIconWidth() - size;
		float top = y + getIconHeight() - size;
		GeneralPath triangle = new GeneralPath();
		triangle.moveTo(left + size / 2f, top);
		triangle.lineTo(left + size, top + size);
		triangle.lineTo(left, top + size);
		triangle.closePath();

		// Drawing on a copy keeps the antialiasing, color and stroke changes out of the caller's
		// Graphics, and dispose releases that copy.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(255, 204, 0));
		g2.fill(triangle);
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(1));
		g2.draw(triangle);
		// the exclamation mark
		float cx = left + size / 2f;
		g2.setStroke(new BasicStroke(Math.max(1f, size / 8f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(new java.awt.geom.Line2D.Float(cx, top + size * 0.35f, cx, top + size * 0.65f));
		// A zero-length line with a round cap renders as the dot of the exclamation mark.
		g2.draw(new java.awt.geom.Line2D.Float(cx, top + size * 0.82f, cx, top + size * 0.82f));
		g2.dispose();
	}
}
