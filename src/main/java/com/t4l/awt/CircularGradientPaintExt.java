package com.t4l.awt;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/** A circular gradient with several colors. The circle is centered at the center point and
 * passes through the outer point. Color 0 is at the center; the positions array holds the
 * positions (0 to 1, along the radius) of colors 1 to n.
 */
public class CircularGradientPaintExt implements Paint {
    private final Point2D outerPoint, centerPoint;
    private final Color[] colors;
    private final float[] positions;
    private final Paint paint;

    public CircularGradientPaintExt(Point2D outerPoint, Point2D centerPoint, Color[] colors, float[] positions) {
        this.outerPoint = (Point2D) outerPoint.clone();
        this.centerPoint = (Point2D) centerPoint.clone();
        this.colors = colors.clone();
        this.positions = positions.clone();
        float radius = (float) outerPoint.distance(centerPoint);
        if (radius <= 0 || colors.length < 2) {
            paint = colors[colors.length - 1];
        } else {
            float[] fractions = new float[colors.length];
            fractions[0] = 0;
            for (int a = 1; a < colors.length; a++) {
                float f = a - 1 < positions.length ? positions[a - 1] : 1;
                f = Math.max(0, Math.min(1, f));
                // the fractions must increase strictly
                if (f <= fractions[a - 1]) f = fractions[a - 1] + 0.0001f;
                fractions[a] = f;
            }
            // keep the last fraction within 1 by squeezing the others if needed
            if (fractions[colors.length - 1] > 1) {
                float max = fractions[colors.length - 1];
                for (int a = 1; a < fractions.length; a++) fractions[a] = fractions[a] / max;
            }
            paint = new RadialGradientPaint(centerPoint, radius, fractions, this.colors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
        }
    }

    public Point2D getOuterPoint() { return (Point2D) outerPoint.clone(); }
    public Point2D getCenterPoint() { return (Point2D) centerPoint.clone(); }
    public Color[] getColors() { return colors.clone(); }

    /** Returns a copy of this gradient moved by (dx, dy). */
    public CircularGradientPaintExt translate(double dx, double dy) {
        return new CircularGradientPaintExt(new Point2D.Double(outerPoint.getX() + dx, outerPoint.getY() + dy),
                new Point2D.Double(centerPoint.getX() + dx, centerPoint.getY() + dy), colors, positions);
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public int getTransparency() {
        return paint.getTransparency();
    }
}
