/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.StarTransition2D: an iris with a five-pointed star, growing
 * (OUT) or shrinking (IN).
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class StarTransition2D extends Transition2D {
    int type;

    public StarTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        iris(g, a, b, w, h, p, star(5, 0.5), 0.5, type);
    }
}
