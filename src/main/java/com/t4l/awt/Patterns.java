/*
 * Builds six 8-by-8 black-on-white tiles once and wraps each in a TexturePaint anchored at (0,0),
 * so a fill with one repeats the tile every 8 units. The patterns field stays null until
 * initialize() has run, so callers must run it first.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/** Black and white fill patterns (stripes, checks, dots, ...) built as texture paints. */
public class Patterns {

    /** The patterns, once initialize() has run. */
    public static TexturePaint[] patterns;

    /** Builds the patterns. Later calls do nothing. */
    public static synchronized void initialize() {
        if (patterns != null) return;
        final int size = 8;
        TexturePaint[] p = new TexturePaint[6];
        for (int a = 0; a < p.length; a++) {
            BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, size, size);
            g.setColor(Color.black);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            switch (a) {
                case 0: // horizontal stripes
                    g.fillRect(0, 0, size, size / 2);
                    break;
                case 1: // vertical stripes
                    g.fillRect(0, 0, size / 2, size);
                    break;
                case 2: // checks
                    g.fillRect(0, 0, size / 2, size / 2);
                    g.fillRect(size / 2, size / 2, size / 2, size / 2);
                    break;
                case 3: // diagonal stripes
                    // With size 8 and step 4, i takes -8, -4, 0 and 4, giving four parallel
                    // 45-degree lines; the two that start left of the tile fill its lower-left
                    // half, and because 4 divides 8 the stripes line up across tile edges.
                    for (int i = -size; i < size; i += 4) {
                        g.drawLine(i, 0, i + size, size);
                    }
                    break;
                case 4: // dots
                    g.fill(new Ellipse2D.Float(size / 4f, size / 4f, size / 2f, size / 2f));
                    break;
                default: // grid
                    g.drawLine(0, 0, size, 0);
                    g.drawLine(0, 0, 0, size);
                    break;
            }
            g.dispose();
            p[a] = new TexturePaint(bi, new Rectangle2D.Float(0, 0, size, size));
        }
        // The array is assigned only when complete, so the null check at the top never returns
        // early on a partial set.
        patterns = p;
    }
}
