/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.CircleTransition2D: an iris: frame B inside a circle growing
 * from the centre (OUT), or frame A inside a circle shrinking to the centre (IN).
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.Ellipse2D;

public class CircleTransition2D extends Transition2D {
    int type;

    public CircleTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        iris(g, a, b, w, h, p, new Ellipse2D.Double(-1, -1, 2, 2), 1, type);
    }
}
