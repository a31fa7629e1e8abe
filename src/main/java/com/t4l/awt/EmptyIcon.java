package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.ImageIcon;

/** An icon of a fixed size that paints nothing. It is an ImageIcon so it can stand in where an
 * image icon could not be loaded.
 */
public class EmptyIcon extends ImageIcon {
    int width, height;

    public EmptyIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getIconWidth() { return width; }
    public int getIconHeight() { return height; }
    public synchronized void paintIcon(Component c, Graphics g, int x, int y) { }
}
