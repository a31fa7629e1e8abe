package com.t4l.awt;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.Serializable;

/** A stroke drawn by a flat pen nib held at a fixed angle: lines across the nib are thin and
 * lines along it are as wide as the nib.
 */
public class CalligraphyStroke implements Stroke, Serializable {
    private static final long serialVersionUID = 1L;

    /** The angle of the nib, in radians. */
    public final float angle;
    final float width;

    /**
     * @param width the length of the nib.
     * @param angle the angle of the nib, in radians.
     */
    public CalligraphyStroke(float width, float angle) {
        this.width = width;
        this.angle = angle;
    }

    public float getLineWidth() { return width; }

    public Shape createStrokedShape(Shape s) {
        // Each flat piece of the path sweeps the nib across a parallelogram. Every parallelogram
        // is added counterclockwise, so the non-zero winding rule fills their union.
        GeneralPath result = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        float hx = (float) (Math.cos(angle) * width / 2);
        float hy = (float) (Math.sin(angle) * width / 2);
        PathIterator i = s.getPathIterator(null, 0.5);
        float[] c = new float[6];
        float lastX = 0, lastY = 0, moveX = 0, moveY = 0;
        while (!i.isDone()) {
            int k = i.currentSegment(c);
            if (k == PathIterator.SEG_MOVETO) {
                moveX = lastX = c[0];
                moveY = lastY = c[1];
                // a single nib mark, so a lone point still shows
                addQuad(result, lastX - hx, lastY - hy, lastX + hx, lastY + hy, lastX + hx, lastY + hy, lastX - hx, lastY - hy);
            } else {
                float x = k == PathIterator.SEG_CLOSE ? moveX : c[0];
                float y = k == PathIterator.SEG_CLOSE ? moveY : c[1];
                addQuad(result, lastX - hx, lastY - hy, lastX + hx, lastY + hy, x + hx, y + hy, x - hx, y - hy);
                lastX = x;
                lastY = y;
            }
            i.next();
        }
        return result;
    }

    private static void addQuad(GeneralPath p, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        float area = (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y4 - x4 * y3) + (x4 * y1 - x1 * y4);
        if (area == 0) {
            // degenerate: the nib moved along itself, so the mark is just the line it covers
            p.moveTo(x1, y1);
            p.lineTo(x2, y2);
            p.lineTo(x3, y3);
            p.lineTo(x4, y4);
            p.closePath();
            return;
        }
        if (area > 0) {
            p.moveTo(x1, y1);
            p.lineTo(x2, y2);
            p.lineTo(x3, y3);
            p.lineTo(x4, y4);
        } else {
            p.moveTo(x1, y1);
            p.lineTo(x4, y4);
            p.lineTo(x3, y3);
            p.lineTo(x2, y2);
        }
        p.closePath();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CalligraphyStroke)) return false;
        CalligraphyStroke c = (CalligraphyStroke) obj;
        return c.width == width && c.angle == angle;
    }

    public int hashCode() {
        return Float.floatToIntBits(width) + 31 * Float.floatToIntBits(angle);
    }
}
