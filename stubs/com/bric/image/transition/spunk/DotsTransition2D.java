/*
 * Stand-in (small working replacement). Replaces com.bric.image.transition.spunk.DotsTransition2D:
 * frame B shows through dots that appear at random places and grow until they cover the frame.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.GeneralPath;
import java.awt.geom.Ellipse2D;
import java.util.Random;

public class DotsTransition2D extends Transition2D {
    public DotsTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int size = Math.max(8, Math.max(w, h)/16);
        Random r = new Random(16);
        GeneralPath area = new GeneralPath();
        for(int x = 0; x<w+size; x += size) {
            for(int y = 0; y<h+size; y += size) {
                float start = r.nextFloat()*0.6f;
                float f = clamp((p-start)/0.4f);
                double rad = f*size*0.75;
                if(rad>0) add(area, new Ellipse2D.Double(x+size/2.0-rad, y+size/2.0-rad, 2*rad, 2*rad));
            }
        }
        reveal(g, a, b, w, h, area);
    }
}
