/*
 * Overrides show so that the popup's position is clamped to the usable area of the invoker's
 * screen before JPopupMenu places it. The requested point goes to screen coordinates, is pulled
 * left and up until the preferred size fits, then pushed right and down so it starts no earlier
 * than the screen's top-left corner, and is converted back.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A JPopupMenu that is moved back onto the screen when it would
 * otherwise run past an edge of it (or under the task bar or dock).
 */
public class FixedPopupMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	public FixedPopupMenu() {
		super();
	}

	public FixedPopupMenu(String label) {
		super(label);
	}

	public void show(Component invoker, int x, int y) {
		// An invoker that is not showing has no screen position, so its coordinates pass through
		// unchanged.
		if (invoker != null && invoker.isShowing()) {
			Point p = new Point(x, y);
			SwingUtilities.convertPointToScreen(p, invoker);
			Rectangle screen = getUsableScreenBounds(invoker);
			Dimension size = getPreferredSize();
			// For example, on a 1280-wide screen a 200-wide menu asked for at x 1200 moves to
			// 1080.
			if (p.x + size.width > screen.x + screen.width) p.x = screen.x + screen.width - size.width;
			if (p.y + size.height > screen.y + screen.height) p.y = screen.y + screen.height - size.height;
			// These checks run last, so when the menu is bigger than the screen its top-left
			// corner stays visible.
			if (p.x < screen.x) p.x = screen.x;
			if (p.y < screen.y) p.y = screen.y;
			SwingUtilities.convertPointFromScreen(p, invoker);
			x = p.x;
			y = p.y;
		}
		super.show(invoker, x, y);
	}

	private static Rectangle getUsableScreenBounds(Component c) {
		GraphicsConfiguration gc = c.getGraphicsConfiguration();
		// Without a graphics configuration the whole default screen is used, with no insets.
		if (gc == null) {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			return new Rectangle(0, 0, d.width, d.height);
		}
		Rectangle r = gc.getBounds();
		// The screen insets take out the task bar or dock.
		Insets i = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Rectangle(r.x + i.left, r.y + i.top, r.width - i.left - i.right, r.height - i.top - i.bottom);
	}
}
