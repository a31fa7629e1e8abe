/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.SlideTransition2D: frame B slides in over a still frame A,
 * moving in the given direction.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class SlideTransition2D extends Transition2D {
    int type;

    public SlideTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int[] d = direction(type);
        draw(g, a, w, h);
        draw(g, b, w, h, AffineTransform.getTranslateInstance(d[0]*(p-1)*w, d[1]*(p-1)*h), 1);
    }
}
