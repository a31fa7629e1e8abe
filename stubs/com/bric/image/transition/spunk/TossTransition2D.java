/*
 * Stand-in (small working replacement). Replaces com.bric.image.transition.spunk.TossTransition2D:
 * frame A is tossed off the frame in the given direction (LEFT or RIGHT): it flies up, turns and
 * falls away, showing frame B.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class TossTransition2D extends Transition2D {
    int type;

    public TossTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        double sign = type==LEFT ? -1 : 1;
        double dx = sign*p*w*1.2;
        // A parabola: up a little first, then down past the bottom.
        double dy = (-p+2.5*p*p)*h;
        AffineTransform t = AffineTransform.getTranslateInstance(w/2.0+dx, h/2.0+dy);
        t.rotate(sign*p*Math.PI/2);
        t.scale(1-0.4*p, 1-0.4*p);
        t.translate(-w/2.0, -h/2.0);
        draw(g, b, w, h);
        draw(g, a, w, h, t, 1);
    }
}
