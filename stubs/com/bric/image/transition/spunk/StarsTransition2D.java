/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.spunk.StarsTransition2D: frame B shows through stars that grow in a
 * wave moving across the frame in the given direction (LEFT or RIGHT).
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class StarsTransition2D extends Transition2D {
    int type;

    public StarsTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        int size = Math.max(10, Math.max(w, h)/8);
        Shape star = star(5, 0.5);
        GeneralPath area = new GeneralPath();
        for(int x = 0; x<=w+size; x += size) {
            for(int y = 0; y<=h+size; y += size) {
                float along = type==LEFT ? 1-x/(float)w : x/(float)w;
                double s = size*1.6*clamp(2*p-along);
                if(s<=0) continue;
                AffineTransform t = AffineTransform.getTranslateInstance(x+(y/size%2)*size/2.0, y);
                t.scale(s, s);
                add(area, t.createTransformedShape(star));
            }
        }
        reveal(g, a, b, w, h, area);
    }
}
