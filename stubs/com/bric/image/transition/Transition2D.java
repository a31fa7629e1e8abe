/*
 * Stand-in (small working replacement). Replaces com.bric.image.transition.Transition2D, the
 * shared base of the vanilla and spunk transitions. It does the compositing in Java2D: progress 0
 * paints frame A, progress 1 paints frame B, and a subclass paints every state between, at the
 * size of frame A, with the helpers below (clips, transforms and alpha).
 */
package com.bric.image.transition;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public abstract class Transition2D implements Transition {
    public static final int RIGHT = 1;
    public static final int LEFT = 2;
    public static final int UP = 3;
    public static final int DOWN = 4;
    public static final int COUNTER_CLOCKWISE = 5;
    public static final int CLOCKWISE = 6;
    public static final int IN = 7;
    public static final int OUT = 8;
    public static final int HORIZONTAL = 9;
    public static final int VERTICAL = 10;
    public static final int TOP_LEFT = 14;
    public static final int TOP_RIGHT = 15;
    public static final int BOTTOM_LEFT = 16;
    public static final int BOTTOM_RIGHT = 17;

    public void paint(Graphics2D g, BufferedImage frameA, BufferedImage frameB, float progress) {
        int w = frameA.getWidth();
        int h = frameA.getHeight();
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if(progress<=0) {
                draw(g2, frameA, w, h);
            } else if(progress>=1) {
                draw(g2, frameB, w, h);
            } else {
                render(g2, frameA, frameB, progress, w, h);
            }
        } finally {
            g2.dispose();
        }
    }

    /** Paints the state at a progress strictly between 0 and 1 into a w x h frame. */
    protected abstract void render(Graphics2D g, BufferedImage a, BufferedImage b, float p, int w, int h);

    // ---- helpers shared by the transitions ----

    protected static float clamp(float f) {
        return f<0 ? 0 : (f>1 ? 1 : f);
    }

    /** The unit step {dx, dy} of RIGHT, LEFT, UP or DOWN. */
    protected static int[] direction(int type) {
        if(type==LEFT) return new int[] {-1, 0};
        if(type==UP) return new int[] {0, -1};
        if(type==DOWN) return new int[] {0, 1};
        return new int[] {1, 0};
    }

    /** Draws an image stretched over the frame. */
    protected static void draw(Graphics2D g, Image img, int w, int h) {
        g.drawImage(img, 0, 0, w, h, null);
    }

    /** Draws an image over the frame through a transform, at the given opacity. */
    protected static void draw(Graphics2D g, Image img, int w, int h, AffineTransform t, float alpha) {
        Graphics2D g2 = (Graphics2D)g.create();
        if(t!=null) g2.transform(t);
        if(alpha<1) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp(alpha)));
        draw(g2, img, w, h);
        g2.dispose();
    }

    /** Draws an image over the frame, only inside the shape. */
    protected static void drawClipped(Graphics2D g, Image img, int w, int h, Shape clip) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.clip(clip);
        draw(g2, img, w, h);
        g2.dispose();
    }

    /** Draws under over the whole frame and over inside the shape. */
    protected static void reveal(Graphics2D g, Image under, Image over, int w, int h, Shape shape) {
        draw(g, under, w, h);
        drawClipped(g, over, w, h, shape);
    }

    /** Fills the frame black, for transitions that uncover the background. */
    protected static void clear(Graphics2D g, int w, int h) {
        g.setColor(Color.black);
        g.fillRect(0, 0, w, h);
    }

    /** Cross-fades: a at full opacity, b on top at opacity p. */
    protected static void blend(Graphics2D g, Image a, Image b, int w, int h, float p) {
        draw(g, a, w, h);
        draw(g, b, w, h, null, p);
    }

    /** The part of a rectangle that a wipe moving in a direction has covered at fraction f. */
    protected static Rectangle2D sweep(int type, float f, double x, double y, double w, double h) {
        if(type==LEFT) return new Rectangle2D.Double(x+w*(1-f), y, w*f, h);
        if(type==UP) return new Rectangle2D.Double(x, y+h*(1-f), w, h*f);
        if(type==DOWN) return new Rectangle2D.Double(x, y, w, h*f);
        return new Rectangle2D.Double(x, y, w*f, h);
    }

    /**
     * An iris: a shape centred on the frame. For OUT it grows from nothing until it covers the
     * frame and shows b inside it; for IN, a shows inside a shape that shrinks to nothing over b.
     * The unit shape is centred on 0,0 and holds the circle of radius inner.
     */
    protected static void iris(Graphics2D g, Image a, Image b, int w, int h, float p, Shape unit, double inner, int type) {
        double cover = Math.sqrt(w*w+h*h)/2/inner;
        double s = (type==IN ? 1-p : p)*cover;
        AffineTransform t = AffineTransform.getTranslateInstance(w/2.0, h/2.0);
        t.scale(s, s);
        Shape shape = t.createTransformedShape(unit);
        if(type==IN) reveal(g, b, a, w, h, shape);
        else reveal(g, a, b, w, h, shape);
    }

    /** A star with the given points, outer radius 1 and the given inner radius, centred on 0,0. */
    protected static Shape star(int points, double inner) {
        GeneralPath path = new GeneralPath();
        for(int a = 0; a<points*2; a++) {
            double r = a%2==0 ? 1 : inner;
            double theta = -Math.PI/2+a*Math.PI/points;
            if(a==0) path.moveTo((float)(r*Math.cos(theta)), (float)(r*Math.sin(theta)));
            else path.lineTo((float)(r*Math.cos(theta)), (float)(r*Math.sin(theta)));
        }
        path.closePath();
        return path;
    }

    /** Adds a shape to an area, for transitions that reveal through a few overlapping pieces. */
    protected static void add(Area area, Shape shape) {
        area.add(new Area(shape));
    }

    /**
     * Adds a piece to a path of many pieces. The pieces must all wind the same way (as shapes of
     * one kind do), so that where they overlap the non-zero rule fills their union.
     */
    protected static void add(GeneralPath path, Shape shape) {
        path.append(shape, false);
    }
}
