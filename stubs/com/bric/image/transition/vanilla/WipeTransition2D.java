/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.WipeTransition2D: frame B is uncovered behind an edge that
 * moves across the frame in the given direction (LEFT, RIGHT, UP, DOWN).
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class WipeTransition2D extends Transition2D {
    int type;

    public WipeTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        reveal(g, a, b, w, h, sweep(type, p, 0, 0, w, h));
    }
}
