/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.SwivelTransition2D: frame A turns about the centre and shrinks
 * away, then frame B turns in and grows, CLOCKWISE or COUNTER_CLOCKWISE.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class SwivelTransition2D extends Transition2D {
    int type;

    public SwivelTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        double sign = type==COUNTER_CLOCKWISE ? -1 : 1;
        // The turn runs from 0 to half a turn; A is seen for the first half, B for the second.
        double angle = sign*(p-1+(p<0.5f ? 1 : 0))*Math.PI;
        double s = Math.abs(1-2*p);
        AffineTransform t = AffineTransform.getTranslateInstance(w/2.0, h/2.0);
        t.rotate(angle);
        t.scale(Math.max(s, 0.001), Math.max(s, 0.001));
        t.translate(-w/2.0, -h/2.0);
        clear(g, w, h);
        draw(g, p<0.5f ? a : b, w, h, t, 1);
    }
}
