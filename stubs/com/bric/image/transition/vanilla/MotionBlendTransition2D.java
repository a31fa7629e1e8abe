/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.MotionBlendTransition2D: a cross-fade in which A zooms
 * slightly out of view and B settles in from a slight zoom.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class MotionBlendTransition2D extends Transition2D {
    public MotionBlendTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        draw(g, a, w, h, zoom(1+0.15*p, w, h), 1);
        draw(g, b, w, h, zoom(1+0.15*(1-p), w, h), p);
    }

    private static AffineTransform zoom(double s, int w, int h) {
        AffineTransform t = AffineTransform.getTranslateInstance(w/2.0, h/2.0);
        t.scale(s, s);
        t.translate(-w/2.0, -h/2.0);
        return t;
    }
}
