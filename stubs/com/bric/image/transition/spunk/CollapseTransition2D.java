/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.CollapseTransition2D: a plain version: frame A breaks into tiles
 * that shrink away, the lower rows first, over frame B.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class CollapseTransition2D extends Transition2D {
    public CollapseTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int n = 8;
        draw(g, b, w, h);
        for(int i = 0; i<n; i++) {
            for(int j = 0; j<n; j++) {
                float f = clamp(2*p-(n-1-j)/(float)n);
                double s = 1-f;
                if(s<=0) continue;
                int x1 = w*i/n, x2 = w*(i+1)/n, y1 = h*j/n, y2 = h*(j+1)/n;
                double cx = (x1+x2)/2.0, cy = (y1+y2)/2.0+f*h/2;
                g.drawImage(a, (int)(cx-(x2-x1)*s/2), (int)(cy-(y2-y1)*s/2), (int)(cx+(x2-x1)*s/2)+1, (int)(cy+(y2-y1)*s/2)+1,
                    x1*a.getWidth()/w, y1*a.getHeight()/h, x2*a.getWidth()/w, y2*a.getHeight()/h, null);
            }
        }
    }
}
