package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/** Joins the points with straight lines, optionally rounding the corners. */
public class PolygonVectorizer extends Vectorizer {
    private static final long serialVersionUID = 1L;

    float rounding;

    /** @param rounding from 0 (sharp corners) to 1: the fraction of each side, next to a corner,
     * that is replaced by a curve around that corner.
     */
    public PolygonVectorizer(float rounding) {
        this.rounding = Math.max(0, Math.min(1, rounding));
    }

    /** Replaces the points with the end points of the segments of the shape. */
    public void setShape(Shape s) {
        points.clear();
        times.clear();
        PathIterator i = s.getPathIterator(null);
        float[] c = new float[6];
        while (!i.isDone()) {
            int k = i.currentSegment(c);
            if (k == PathIterator.SEG_MOVETO || k == PathIterator.SEG_LINETO) {
                addPoint(c[0], c[1]);
            } else if (k == PathIterator.SEG_QUADTO) {
                addPoint(c[2], c[3]);
            } else if (k == PathIterator.SEG_CUBICTO) {
                addPoint(c[4], c[5]);
            }
            i.next();
        }
    }

    public Shape getShape() {
        if (points.size() < 2) return getUnvectorizedShape();
        if (rounding == 0) return getUnvectorizedShape();
        GeneralPath path = new GeneralPath();
        int n = points.size();
        float[] first = (float[]) points.get(0);
        path.moveTo(first[0], first[1]);
        for (int a = 1; a < n - 1; a++) {
            float[] prev = (float[]) points.get(a - 1);
            float[] p = (float[]) points.get(a);
            float[] next = (float[]) points.get(a + 1);
            float f = rounding / 2;
            path.lineTo(p[0] + (prev[0] - p[0]) * f, p[1] + (prev[1] - p[1]) * f);
            path.quadTo(p[0], p[1], p[0] + (next[0] - p[0]) * f, p[1] + (next[1] - p[1]) * f);
        }
        float[] last = (float[]) points.get(n - 1);
        path.lineTo(last[0], last[1]);
        return path;
    }
}
