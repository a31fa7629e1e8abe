/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.PivotTransition2D: frame B swings in about a corner (TOP_LEFT,
 * TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT) over frame A, or, when not in, frame A swings away about
 * it over frame B.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class PivotTransition2D extends Transition2D {
    int type;
    boolean in;

    public PivotTransition2D(int type, boolean in) {
        this.type = type;
        this.in = in;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        double x = (type==TOP_RIGHT || type==BOTTOM_RIGHT) ? w : 0;
        double y = (type==BOTTOM_LEFT || type==BOTTOM_RIGHT) ? h : 0;
        // The swing turns away from the frame: outwards over the top for a top corner.
        double sign = ((x==0)==(y==0)) ? -1 : 1;
        double angle = sign*Math.PI/2*(in ? 1-p : p);
        AffineTransform t = AffineTransform.getRotateInstance(angle, x, y);
        draw(g, in ? a : b, w, h);
        draw(g, in ? b : a, w, h, t, 1);
    }
}
