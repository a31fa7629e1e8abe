/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.HalftoneTransition2D: a halftone screen: frame B shows through
 * dots that grow evenly until they cover the frame (OUT), or frame A shrinks into dots over frame
 * B (IN).
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.GeneralPath;
import java.awt.geom.Ellipse2D;

public class HalftoneTransition2D extends Transition2D {
    int type;

    public HalftoneTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int size = Math.max(6, Math.max(w, h)/40);
        double rad = (type==IN ? 1-p : p)*size*0.75;
        GeneralPath area = new GeneralPath();
        if(rad>0) {
            for(int x = 0; x<w+size; x += size) {
                for(int y = 0; y<h+size; y += size) {
                    add(area, new Ellipse2D.Double(x+size/2.0-rad, y+size/2.0-rad, 2*rad, 2*rad));
                }
            }
        }
        if(type==IN) reveal(g, b, a, w, h, area);
        else reveal(g, a, b, w, h, area);
    }
}
