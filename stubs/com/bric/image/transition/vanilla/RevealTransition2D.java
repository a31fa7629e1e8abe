/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.RevealTransition2D: frame A slides away in the given direction
 * and uncovers a still frame B.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class RevealTransition2D extends Transition2D {
    int type;

    public RevealTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int[] d = direction(type);
        draw(g, b, w, h);
        draw(g, a, w, h, AffineTransform.getTranslateInstance(d[0]*p*w, d[1]*p*h), 1);
    }
}
