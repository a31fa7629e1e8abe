/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.vanilla.BatTransition2D: an iris with a bat silhouette, growing (OUT)
 * or shrinking (IN).
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.Transition2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.GeneralPath;

public class BatTransition2D extends Transition2D {
    int type;

    public BatTransition2D(int type) {
        this.type = type;
    }

    protected void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h) {
        iris(g, a, b, w, h, p, BAT, 0.3, type);
    }

    /** A bat: a body with ears, and two wings with scalloped lower edges. */
    static final GeneralPath BAT = new GeneralPath();
    static {
        float[] xy = {0f,-0.3f, 0.08f,-0.45f, 0.1f,-0.3f, 0.35f,-0.45f, 0.7f,-0.5f, 1f,-0.25f,
            0.8f,-0.1f, 0.65f,0.1f, 0.5f,0f, 0.35f,0.2f, 0.2f,0.15f, 0f,0.45f,
            -0.2f,0.15f, -0.35f,0.2f, -0.5f,0f, -0.65f,0.1f, -0.8f,-0.1f, -1f,-0.25f,
            -0.7f,-0.5f, -0.35f,-0.45f, -0.1f,-0.3f, -0.08f,-0.45f};
        BAT.moveTo(xy[0], xy[1]);
        for(int i = 2; i<xy.length; i += 2) BAT.lineTo(xy[i], xy[i+1]);
        BAT.closePath();
    }
}
