/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.RefractiveTransition2D: a plain version: a cross-fade seen
 * through rippling glass; the rows shift in a wave that is strongest halfway.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.AlphaComposite;

public class RefractiveTransition2D extends Transition2D {
    public RefractiveTransition2D() {
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        double amplitude = Math.sin(p*Math.PI)*w/20;
        int rows = Math.max(1, h/4);
        // B lies underneath, so the edges that the shifted rows leave open are not empty.
        draw(g, b, w, h);
        for(int k = 0; k<2; k++) {
            BufferedImage img = k==0 ? a : b;
            Graphics2D g2 = (Graphics2D)g.create();
            if(k==1) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, p));
            for(int i = 0; i<rows; i++) {
                int y1 = h*i/rows, y2 = h*(i+1)/rows;
                int dx = (int)(amplitude*Math.sin(i*12.0/rows*Math.PI+p*4*Math.PI));
                g2.drawImage(img, dx, y1, w+dx, y2, 0, y1*img.getHeight()/h, img.getWidth(), y2*img.getHeight()/h, null);
            }
            g2.dispose();
        }
    }
}
