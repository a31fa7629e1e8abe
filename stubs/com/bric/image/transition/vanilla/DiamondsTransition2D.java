/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.DiamondsTransition2D: diamonds of the given size on a grid
 * grow, from left to right, until frame B shows everywhere.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.GeneralPath;

public class DiamondsTransition2D extends Transition2D {
    int size;

    public DiamondsTransition2D(int size) {
        this.size = Math.max(2, size);
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        GeneralPath area = new GeneralPath();
        for(int x = 0; x<=w+size; x += size) {
            for(int y = 0; y<=h+size; y += size) {
                float r = size*clamp(2*p-x/(float)w);
                if(r<=0) continue;
                GeneralPath d = new GeneralPath();
                d.moveTo(x, y-r);
                d.lineTo(x+r, y);
                d.lineTo(x, y+r);
                d.lineTo(x-r, y);
                d.closePath();
                add(area, d);
            }
        }
        reveal(g, a, b, w, h, area);
    }
}
