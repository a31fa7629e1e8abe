/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.WeaveTransition2D: frame B weaves in: its even rows slide in
 * from the left and its odd rows from the right.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class WeaveTransition2D extends Transition2D {
    public WeaveTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int n = Math.max(2, h/20);
        draw(g, a, w, h);
        for(int j = 0; j<n; j++) {
            int y1 = h*j/n, y2 = h*(j+1)/n;
            int dx = (int)((j%2==0 ? -1 : 1)*(1-p)*w);
            g.drawImage(b, dx, y1, w+dx, y2, 0, y1*b.getHeight()/h, b.getWidth(), y2*b.getHeight()/h, null);
        }
    }
}
