/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.BlendTransition2D: a cross-fade from frame A to frame B.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class BlendTransition2D extends Transition2D {
    public BlendTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        blend(g, a, b, w, h, p);
    }
}
