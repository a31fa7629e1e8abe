/*
 * Stand-in (small working replacement). Replaces com.bric.image.transition.spunk.WaveTransition2D:
 * frame B is uncovered behind a wavy edge that moves across the frame in the given direction.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class WaveTransition2D extends Transition2D {
    int type;

    public WaveTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        boolean across = type==LEFT || type==RIGHT;
        double length = across ? w : h;
        double side = across ? h : w;
        double amp = length/12;
        // The edge runs from before the start to past the end, so the waves clear the frame.
        double edge = -amp+p*(length+2*amp);
        GeneralPath path = new GeneralPath();
        path.moveTo(0f, 0f);
        for(double s = 0; s<=side+5; s += 5) {
            double e = edge+amp*Math.sin(s/side*4*Math.PI+p*6);
            path.lineTo((float)e, (float)s);
        }
        path.lineTo(0f, (float)(side+5));
        path.closePath();
        AffineTransform t = new AffineTransform();
        if(type==LEFT) t.setTransform(-1, 0, 0, 1, w, 0);
        else if(type==DOWN) t.setTransform(0, 1, 1, 0, 0, 0);
        else if(type==UP) t.setTransform(0, -1, 1, 0, 0, h);
        reveal(g, a, b, w, h, t.createTransformedShape(path));
    }
}
