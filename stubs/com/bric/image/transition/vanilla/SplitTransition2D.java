/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.SplitTransition2D: frame B opens in a band along the frame's
 * middle line (HORIZONTAL or VERTICAL) that widens to the edges, or, for in, comes from both edges
 * and closes on the middle.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class SplitTransition2D extends Transition2D {
    int type;
    boolean in;

    public SplitTransition2D(int type, boolean in) {
        this.type = type;
        this.in = in;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        boolean horizontal = type==HORIZONTAL;
        double size = (horizontal ? h : w)*p/2;
        double full = horizontal ? h : w;
        Area area = new Area();
        if(in) {
            add(area, band(horizontal, 0, size, w, h));
            add(area, band(horizontal, full-size, size, w, h));
        } else {
            add(area, band(horizontal, full/2-size, 2*size, w, h));
        }
        reveal(g, a, b, w, h, area);
    }

    private static Rectangle2D band(boolean horizontal, double start, double size, int w, int h) {
        return horizontal ? new Rectangle2D.Double(0, start, w, size) : new Rectangle2D.Double(start, 0, size, h);
    }
}
