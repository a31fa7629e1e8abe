/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.LevitateTransition2D: a plain version: frame A rises off the
 * frame in columns at different speeds, fading as it goes, showing frame B below.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.AlphaComposite;
import java.util.Random;

public class LevitateTransition2D extends Transition2D {
    public LevitateTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int n = Math.max(1, w/40);
        Random r = new Random(n);
        draw(g, b, w, h);
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1-p));
        for(int i = 0; i<n; i++) {
            double speed = 1+r.nextDouble();
            int dy = (int)(Math.min(1, p*speed)*h);
            int x1 = w*i/n, x2 = w*(i+1)/n;
            g2.drawImage(a, x1, -dy, x2, h-dy, x1*a.getWidth()/w, 0, x2*a.getWidth()/w, a.getHeight(), null);
        }
        g2.dispose();
    }
}
