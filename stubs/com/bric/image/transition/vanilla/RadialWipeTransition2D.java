/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.RadialWipeTransition2D: frame B is uncovered by a hand
 * sweeping round the centre, CLOCKWISE or COUNTER_CLOCKWISE from twelve o'\''clock.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.Arc2D;

public class RadialWipeTransition2D extends Transition2D {
    int type;

    public RadialWipeTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        double r = Math.sqrt(w*w+h*h)/2+1;
        double extent = (type==CLOCKWISE ? -360 : 360)*p;
        reveal(g, a, b, w, h, new Arc2D.Double(w/2.0-r, h/2.0-r, 2*r, 2*r, 90, extent, Arc2D.PIE));
    }
}
