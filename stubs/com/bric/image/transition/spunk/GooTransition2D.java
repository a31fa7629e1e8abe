/*
 * Stand-in (small working replacement). Replaces com.bric.image.transition.spunk.GooTransition2D:
 * a plain version: frame A melts down in columns that drip at different speeds, showing frame B
 * behind.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Random;

public class GooTransition2D extends Transition2D {
    public GooTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int n = Math.max(1, w/10);
        Random r = new Random(n);
        draw(g, b, w, h);
        for(int i = 0; i<n; i++) {
            double speed = 1+r.nextDouble();
            int dy = (int)(Math.min(1, p*speed)*h);
            int x1 = w*i/n, x2 = w*(i+1)/n;
            g.drawImage(a, x1, dy, x2, h+dy, x1*a.getWidth()/w, 0, x2*a.getWidth()/w, a.getHeight(), null);
        }
    }
}
