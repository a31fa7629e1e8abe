package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Vector;

/** Collects the points of a shape as the user draws it, and turns them into a Shape. */
public abstract class Vectorizer implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The points, as float[] { x, y }. */
    protected Vector points = new Vector();
    /** The time of each point, as a Long (0 when unknown). */
    protected Vector times = new Vector();

    public void addPoint(float x, float y) {
        addPoint(x, y, 0);
    }

    /** Adds a point, with the time (in milliseconds) it was drawn at. */
    public void addPoint(float x, float y, long when) {
        points.add(new float[] { x, y });
        times.add(new Long(when));
    }

    /** Moves an existing point. */
    public void setPoint(int i, float x, float y, long when) {
        points.set(i, new float[] { x, y });
        times.set(i, new Long(when));
    }

    /** Removes the last point, if there is one. */
    public void removePoint() {
        if (points.size() == 0) return;
        points.remove(points.size() - 1);
        times.remove(times.size() - 1);
    }

    public Point2D getPoint(int i) {
        float[] f = (float[]) points.get(i);
        return new Point2D.Float(f[0], f[1]);
    }

    public int size() {
        return points.size();
    }

    /** Returns the lines through the points exactly as they were drawn. With fewer than 2
     * points the path has no segments (a single point is only a move).
     */
    public Shape getUnvectorizedShape() {
        GeneralPath path = new GeneralPath();
        if (points.size() == 0) return path;
        float[] f = (float[]) points.get(0);
        path.moveTo(f[0], f[1]);
        for (int a = 1; a < points.size(); a++) {
            f = (float[]) points.get(a);
            path.lineTo(f[0], f[1]);
        }
        return path;
    }

    /** Returns the shape made from the points. With fewer than 2 points it has no segments. */
    public abstract Shape getShape();
}
