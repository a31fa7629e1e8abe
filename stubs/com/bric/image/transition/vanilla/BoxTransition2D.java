/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.BoxTransition2D: an iris with a rectangle of the frame's
 * proportions, growing (OUT) or shrinking (IN).
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.Rectangle2D;

public class BoxTransition2D extends Transition2D {
    int type;

    public BoxTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        double r = Math.sqrt(w*w+h*h)/2;
        Rectangle2D unit = new Rectangle2D.Double(-w/2.0/r, -h/2.0/r, w/r, h/r);
        // The rectangle of the frame covers it at scale r, so its inner radius is taken as 1.
        iris(g, a, b, w, h, p, unit, 1, type);
    }
}
