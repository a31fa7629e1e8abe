/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.CheckerboardTransition2D: a checkerboard whose squares wipe to
 * frame B in the given direction, one colour of squares after the other.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.GeneralPath;

public class CheckerboardTransition2D extends Transition2D {
    int type;

    public CheckerboardTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int n = 8;
        double cw = w/(double)n;
        double ch = h/(double)n;
        GeneralPath area = new GeneralPath();
        for(int i = 0; i<n; i++) {
            for(int j = 0; j<n; j++) {
                float f = clamp(2*p-(i+j)%2);
                if(f>0) add(area, sweep(type, f, i*cw, j*ch, cw, ch));
            }
        }
        reveal(g, a, b, w, h, area);
    }
}
