/*
 * Reports a chosen width and height and paints the wrapped Paintable through a scale that maps its
 * own size onto them.
 */
package com.t4l.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/** Wraps a Paintable and stretches it to a given width and height. */
public class ScalablePaintable implements Paintable {
    Paintable paintable;
    int width, height;

    public ScalablePaintable(Paintable p) {
        this(p, new Dimension(p.getWidth(), p.getHeight()));
    }

    public ScalablePaintable(Paintable p, Dimension size) {
        paintable = p;
        width = size.width;
        height = size.height;
    }

    public Paintable getPaintable() { return paintable; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int w) { width = w; }
    public void setHeight(int h) { height = h; }

    public void paint(Graphics g, boolean topleft) {
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform old = g2.getTransform();
        // Each factor is the target size over the wrapped size; for example, 200 wide over a
        // 100-wide paintable gives 2. The old transform is put back afterward so later drawing on
        // g is not scaled.
        g2.scale(((double) width) / paintable.getWidth(), ((double) height) / paintable.getHeight());
        paintable.paint(g2, topleft);
        g2.setTransform(old);
    }
}
