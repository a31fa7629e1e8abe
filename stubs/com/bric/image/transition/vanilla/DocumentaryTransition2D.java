/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.DocumentaryTransition2D: both frames drift in the given
 * direction while frame A fades into frame B, as in a documentary pan.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

public class DocumentaryTransition2D extends Transition2D {
    int type;

    public DocumentaryTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int[] d = direction(type);
        double dx = d[0]*w*0.2;
        double dy = d[1]*h*0.2;
        AffineTransform ta = AffineTransform.getTranslateInstance(w/2.0+dx*p, h/2.0+dy*p);
        ta.scale(1.25, 1.25);
        ta.translate(-w/2.0, -h/2.0);
        AffineTransform tb = AffineTransform.getTranslateInstance(w/2.0-dx*(1-p), h/2.0-dy*(1-p));
        tb.scale(1.25-0.25*p, 1.25-0.25*p);
        tb.translate(-w/2.0, -h/2.0);
        clear(g, w, h);
        draw(g, a, w, h, ta, 1);
        draw(g, b, w, h, tb, p);
    }
}
