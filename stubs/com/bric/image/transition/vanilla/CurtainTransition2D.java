/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.CurtainTransition2D: frame A parts in the middle like a
 * curtain and its halves draw aside to show frame B.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class CurtainTransition2D extends Transition2D {
    public CurtainTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        double shift = p*w/2;
        draw(g, b, w, h);
        Graphics2D left = (Graphics2D)g.create();
        left.translate(-shift, 0);
        drawClipped(left, a, w, h, new Rectangle2D.Double(0, 0, w/2.0, h));
        left.dispose();
        Graphics2D right = (Graphics2D)g.create();
        right.translate(shift, 0);
        drawClipped(right, a, w, h, new Rectangle2D.Double(w/2.0, 0, w/2.0, h));
        right.dispose();
    }
}
