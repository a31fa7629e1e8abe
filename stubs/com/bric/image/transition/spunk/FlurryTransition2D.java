/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.FlurryTransition2D: a plain version: small tiles of frame B fly
 * in from scattered places and settle (IN), or tiles of frame A fly off and scatter over frame B
 * (OUT).
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Random;

public class FlurryTransition2D extends Transition2D {
    int type;

    public FlurryTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int n = 12;
        BufferedImage moving = type==IN ? b : a;
        draw(g, type==IN ? a : b, w, h);
        Random r = new Random(12);
        for(int i = 0; i<n; i++) {
            for(int j = 0; j<n; j++) {
                double ox = (r.nextDouble()-0.5)*3*w;
                double oy = (r.nextDouble()-0.5)*3*h;
                float delay = r.nextFloat()*0.3f;
                float f = clamp((p-delay)/0.7f);
                double t = type==IN ? 1-f : f;
                if(type==IN && f<=0) continue;
                int x1 = w*i/n, x2 = w*(i+1)/n, y1 = h*j/n, y2 = h*(j+1)/n;
                int dx = (int)(ox*t*t), dy = (int)(oy*t*t);
                g.drawImage(moving, x1+dx, y1+dy, x2+dx, y2+dy,
                    x1*moving.getWidth()/w, y1*moving.getHeight()/h, x2*moving.getWidth()/w, y2*moving.getHeight()/h, null);
            }
        }
    }
}
