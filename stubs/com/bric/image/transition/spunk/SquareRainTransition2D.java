/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.SquareRainTransition2D: squares of frame B rain down from above
 * the frame, each falling at its own moment into its place.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Random;

public class SquareRainTransition2D extends Transition2D {
    public SquareRainTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int n = 10;
        Random r = new Random(n);
        draw(g, a, w, h);
        for(int j = n-1; j>=0; j--) {
            for(int i = 0; i<n; i++) {
                float start = (n-1-j)/(float)n*0.5f+r.nextFloat()*0.2f;
                float f = clamp((p-start)/0.3f);
                if(f<=0) continue;
                int x1 = w*i/n, x2 = w*(i+1)/n, y1 = h*j/n, y2 = h*(j+1)/n;
                int dy = (int)(-(1-f*f)*(y2+10));
                g.drawImage(b, x1, y1+dy, x2, y2+dy, x1*b.getWidth()/w, y1*b.getHeight()/h, x2*b.getWidth()/w, y2*b.getHeight()/h, null);
            }
        }
    }
}
