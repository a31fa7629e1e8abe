/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.SpiralTransition2D: frame B is uncovered along a spiral that
 * winds out from the centre; sprawl makes a looser spiral with wider arms.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.BasicStroke;
import java.awt.geom.GeneralPath;

public class SpiralTransition2D extends Transition2D {
    boolean sprawl;

    public SpiralTransition2D(boolean sprawl) {
        this.sprawl = sprawl;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        double turns = sprawl ? 3 : 6;
        double radius = Math.sqrt(w*w+h*h)/2;
        double gap = radius/turns;
        double end = p*(turns+1)*2*Math.PI;
        GeneralPath path = new GeneralPath();
        path.moveTo(w/2f, h/2f);
        for(double theta = 0; theta<=end; theta += 0.05) {
            double r = gap*theta/(2*Math.PI);
            path.lineTo((float)(w/2.0+r*Math.cos(theta)), (float)(h/2.0+r*Math.sin(theta)));
        }
        BasicStroke stroke = new BasicStroke((float)(gap*1.1), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        reveal(g, a, b, w, h, stroke.createStrokedShape(path));
    }
}
