/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.BlindsTransition2D: ten strips across the frame, each wiping
 * to frame B in the given direction at once.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.GeneralPath;

public class BlindsTransition2D extends Transition2D {
    int type;

    public BlindsTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int n = 10;
        boolean across = type==LEFT || type==RIGHT;
        GeneralPath area = new GeneralPath();
        for(int i = 0; i<n; i++) {
            if(across) add(area, sweep(type, p, w*i/(double)n, 0, w/(double)n, h));
            else add(area, sweep(type, p, 0, h*i/(double)n, w, h/(double)n));
        }
        reveal(g, a, b, w, h, area);
    }
}
