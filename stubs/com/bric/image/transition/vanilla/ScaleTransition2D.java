/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.ScaleTransition2D: frame B grows from the centre over frame A
 * (IN), or frame A shrinks into the centre over frame B (OUT).
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class ScaleTransition2D extends Transition2D {
    int type;

    public ScaleTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        float s = type==OUT ? 1-p : p;
        AffineTransform t = AffineTransform.getTranslateInstance(w/2.0, h/2.0);
        t.scale(s, s);
        t.translate(-w/2.0, -h/2.0);
        draw(g, type==OUT ? b : a, w, h);
        draw(g, type==OUT ? a : b, w, h, t, 1);
    }
}
