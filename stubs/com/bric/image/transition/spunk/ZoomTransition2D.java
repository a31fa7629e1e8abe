/*
 * Stand-in (small working replacement). Replaces com.bric.image.transition.spunk.ZoomTransition2D:
 * the view zooms into frame A towards its left or right side while frame B fades in.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class ZoomTransition2D extends Transition2D {
    int type;

    public ZoomTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        double x = type==LEFT ? w*0.2 : w*0.8;
        AffineTransform ta = AffineTransform.getTranslateInstance(x, h/2.0);
        ta.scale(1+3*p, 1+3*p);
        ta.translate(-x, -h/2.0);
        AffineTransform tb = AffineTransform.getTranslateInstance(x, h/2.0);
        tb.scale(0.5+0.5*p, 0.5+0.5*p);
        tb.translate(-x, -h/2.0);
        clear(g, w, h);
        draw(g, a, w, h, ta, 1-p);
        draw(g, b, w, h, tb, p);
    }
}
