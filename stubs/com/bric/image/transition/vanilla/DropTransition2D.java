/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.DropTransition2D: frame B falls from above the frame and lands
 * over frame A.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class DropTransition2D extends Transition2D {
    public DropTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        draw(g, a, w, h);
        // Falling speeds up, as under gravity.
        draw(g, b, w, h, AffineTransform.getTranslateInstance(0, -(1-p*p)*h), 1);
    }
}
