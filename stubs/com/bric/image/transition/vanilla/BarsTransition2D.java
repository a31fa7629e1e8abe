/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.BarsTransition2D: bars across the frame (HORIZONTAL rows or
 * VERTICAL columns) switch to frame B one by one, in random or in top-to-bottom / left-to-right
 * order.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Random;

public class BarsTransition2D extends Transition2D {
    int type;
    boolean random;

    public BarsTransition2D(int type, boolean random) {
        this.type = type;
        this.random = random;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        boolean rows = type==HORIZONTAL;
        int n = Math.max(1, (rows ? h : w)/6);
        Random r = new Random(n);
        GeneralPath area = new GeneralPath();
        for(int i = 0; i<n; i++) {
            float when = random ? r.nextFloat() : i/(float)n;
            if(when<p) {
                if(rows) add(area, new Rectangle2D.Double(0, h*i/(double)n, w, h/(double)n+1));
                else add(area, new Rectangle2D.Double(w*i/(double)n, 0, w/(double)n+1, h));
            }
        }
        reveal(g, a, b, w, h, area);
    }
}
