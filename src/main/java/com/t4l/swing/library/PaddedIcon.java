/*
 * Wraps an icon with empty space around it: the reported size grows by the insets, and painting
 * shifts by the left and top insets.
 */
package com.t4l.swing.library;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;

public class PaddedIcon implements Icon {
    Icon orig;
    Insets i;
    public PaddedIcon(Icon orig, Insets i) {
        this.orig = orig;
        this.i = i;
    }
    @Override
	public int getIconHeight() {
        return orig.getIconHeight() + i.top + i.bottom;
    }
    @Override
	public int getIconWidth() {
        return orig.getIconWidth() + i.left + i.right;
    }
    @Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
        // The translation is undone after painting, so the caller's Graphics keeps its origin.
        g.translate(i.left, i.top);
        orig.paintIcon(c, g, x, y);
        g.translate(-i.left, -i.top);
    }
}
