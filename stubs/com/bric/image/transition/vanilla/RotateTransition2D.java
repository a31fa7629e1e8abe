/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.RotateTransition2D: frame B spins in from the centre over
 * frame A (IN), or frame A spins away into the centre over frame B (OUT).
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class RotateTransition2D extends Transition2D {
    int type;

    public RotateTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        float s = type==OUT ? 1-p : p;
        AffineTransform t = AffineTransform.getTranslateInstance(w/2.0, h/2.0);
        t.rotate((1-s)*2*Math.PI);
        t.scale(s, s);
        t.translate(-w/2.0, -h/2.0);
        draw(g, type==OUT ? b : a, w, h);
        draw(g, type==OUT ? a : b, w, h, t, 1);
    }
}
