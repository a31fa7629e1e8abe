package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** An icon of a fixed size that paints nothing. It is an ImageIcon so it can stand in where an
 * image icon could not be loaded.
 */
public class EmptyIcon extends ImageIcon {
    int width, height;

    public EmptyIcon(int width, int height) {
        // A blank image of the size, for callers that ask for the image (a disabled look).
        super(new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB));
        this.width = width;
        this.height = height;
    }

    public int getIconWidth() { return width; }
    public int getIconHeight() { return height; }
    public synchronized void paintIcon(Component c, Graphics g, int x, int y) { }
}
