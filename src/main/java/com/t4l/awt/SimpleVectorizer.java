package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.Vector;

/** Turns freehand points into a smooth curve: points that add little to the outline are
 * dropped, and smooth curves are passed through the rest.
 */
public class SimpleVectorizer extends Vectorizer {
    private static final long serialVersionUID = 1L;

    /** The largest distance, in pixels, that a dropped point may lie from the simplified line. */
    float tolerance = 1.5f;

    public SimpleVectorizer() {
    }

    public Shape getShape() {
        if (points.size() < 2) return getUnvectorizedShape();
        Vector kept = simplify();
        GeneralPath path = new GeneralPath();
        float[] p0 = (float[]) kept.get(0);
        path.moveTo(p0[0], p0[1]);
        if (kept.size() == 2) {
            float[] p1 = (float[]) kept.get(1);
            path.lineTo(p1[0], p1[1]);
            return path;
        }
        // Catmull-Rom spline through the kept points, as cubic curves.
        int n = kept.size();
        for (int a = 0; a < n - 1; a++) {
            float[] pa = (float[]) kept.get(Math.max(0, a - 1));
            float[] pb = (float[]) kept.get(a);
            float[] pc = (float[]) kept.get(a + 1);
            float[] pd = (float[]) kept.get(Math.min(n - 1, a + 2));
            path.curveTo(pb[0] + (pc[0] - pa[0]) / 6, pb[1] + (pc[1] - pa[1]) / 6,
                         pc[0] - (pd[0] - pb[0]) / 6, pc[1] - (pd[1] - pb[1]) / 6,
                         pc[0], pc[1]);
        }
        return path;
    }

    /** Returns the points that the Ramer-Douglas-Peucker method keeps at the tolerance. */
    private Vector simplify() {
        int n = points.size();
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        simplify(0, n - 1, keep);
        Vector v = new Vector();
        for (int a = 0; a < n; a++) {
            if (keep[a]) v.add(points.get(a));
        }
        return v;
    }

    private void simplify(int start, int end, boolean[] keep) {
        if (end - start < 2) return;
        float[] s = (float[]) points.get(start);
        float[] e = (float[]) points.get(end);
        double dx = e[0] - s[0], dy = e[1] - s[1];
        double length = Math.sqrt(dx * dx + dy * dy);
        double max = -1;
        int index = -1;
        for (int a = start + 1; a < end; a++) {
            float[] p = (float[]) points.get(a);
            double d;
            if (length == 0) {
                d = Math.sqrt((p[0] - s[0]) * (p[0] - s[0]) + (p[1] - s[1]) * (p[1] - s[1]));
            } else {
                d = Math.abs(dy * (p[0] - s[0]) - dx * (p[1] - s[1])) / length;
            }
            if (d > max) {
                max = d;
                index = a;
            }
        }
        if (max > tolerance) {
            keep[index] = true;
            simplify(start, index, keep);
            simplify(index, end, keep);
        }
    }
}
