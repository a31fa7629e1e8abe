package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** An icon of a fixed size that paints nothing. */
public class EmptyIcon implements Icon {
    int width, height;

    public EmptyIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getIconWidth() { return width; }
    public int getIconHeight() { return height; }
    public void paintIcon(Component c, Graphics g, int x, int y) { }
}
