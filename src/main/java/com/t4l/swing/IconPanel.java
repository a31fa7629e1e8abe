/*
 * Paints one icon in the middle of its area and asks for the icon's size plus its insets, or just
 * the insets when there is no icon; sizes set by a caller take precedence.
 */
package com.t4l.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A component that shows one icon at its own size, centred.
 */
public class IconPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	protected Icon icon;

	public IconPanel(Icon icon) {
		this.icon = icon;
		setOpaque(false);
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
		// Revalidating lets the layout pick up the new icon's size.
		revalidate();
		repaint();
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Insets i = getInsets();
		int w = icon == null ? 0 : icon.getIconWidth();
		int h = icon == null ? 0 : icon.getIconHeight();
		return new Dimension(w + i.left + i.right, h + i.top + i.bottom);
	}

	public Dimension getMinimumSize() {
		if (isMinimumSizeSet()) return super.getMinimumSize();
		return getPreferredSize();
	}

	protected void paintComponent(Graphics g) {
		if (icon == null) return;
		// With a component smaller than the icon the offset goes negative, so the icon is cut off
		// equally on both sides.
		int x = (getWidth() - icon.getIconWidth()) / 2;
		int y = (getHeight() - icon.getIconHeight()) / 2;
		icon.paintIcon(this, g, x, y);
	}
}
