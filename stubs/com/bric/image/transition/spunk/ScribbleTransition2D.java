/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.ScribbleTransition2D: frame B is painted in by a thick pen that
 * scribbles back and forth across the frame; twice goes over the frame in two passes, across and
 * then down, with a thinner pen.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

public class ScribbleTransition2D extends Transition2D {
    boolean twice;

    public ScribbleTransition2D(boolean twice) {
        this.twice = twice;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        Area area = new Area();
        if(twice) {
            add(area, scribble(clamp(2*p), w, h, 12, false, 1.2));
            if(p>0.5f) add(area, scribble(clamp(2*p-1), w, h, 12, true, 1.2));
        } else {
            add(area, scribble(p, w, h, 6, false, 2.2));
        }
        reveal(g, a, b, w, h, area);
    }

    /** The first fraction f of a zigzag of n strokes, across the frame (or down it), stroked with a pen the given number of steps wide. */
    private static Shape scribble(float f, int w, int h, int n, boolean down, double pen) {
        double across = down ? h : w;
        double along = down ? w : h;
        double step = along/n;
        double total = (n+1)*Math.sqrt(across*across+step*step);
        double left = f*total;
        GeneralPath path = new GeneralPath();
        double x = 0, y = -step/2;
        path.moveTo((float)(down ? y : x), (float)(down ? x : y));
        for(int i = 0; i<=n && left>0; i++) {
            double nx = i%2==0 ? across : 0;
            double ny = y+step;
            double len = Math.sqrt(across*across+step*step);
            double t = Math.min(1, left/len);
            x = x+(nx-x)*t;
            y = y+(ny-y)*t;
            left -= len;
            path.lineTo((float)(down ? y : x), (float)(down ? x : y));
        }
        return new BasicStroke((float)(step*pen), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(path);
    }
}
