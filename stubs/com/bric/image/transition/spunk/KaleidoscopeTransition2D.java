/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.KaleidoscopeTransition2D: a plain version: frame A and its
 * mirror image turn in opposite directions and swell as they fade into frame B.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class KaleidoscopeTransition2D extends Transition2D {
    public KaleidoscopeTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        draw(g, b, w, h);
        for(int k = -1; k<=1; k += 2) {
            AffineTransform t = AffineTransform.getTranslateInstance(w/2.0, h/2.0);
            t.rotate(k*p*Math.PI/2);
            t.scale(k*(1+p), 1+p);
            t.translate(-w/2.0, -h/2.0);
            draw(g, a, w, h, t, (1-p)*0.6f);
        }
    }
}
