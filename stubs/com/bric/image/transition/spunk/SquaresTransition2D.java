/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.SquaresTransition2D: frame B shows through squares on a grid
 * that each grow from their centre, starting at random moments.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Random;

public class SquaresTransition2D extends Transition2D {
    public SquaresTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int n = 10;
        Random r = new Random(n);
        GeneralPath area = new GeneralPath();
        for(int i = 0; i<n; i++) {
            for(int j = 0; j<n; j++) {
                float f = clamp((p-r.nextFloat()*0.5f)/0.5f);
                if(f<=0) continue;
                double cw = w/(double)n*f, ch = h/(double)n*f;
                double cx = w*(i+0.5)/n, cy = h*(j+0.5)/n;
                add(area, new Rectangle2D.Double(cx-cw/2, cy-ch/2, cw+1, ch+1));
            }
        }
        reveal(g, a, b, w, h, area);
    }
}
