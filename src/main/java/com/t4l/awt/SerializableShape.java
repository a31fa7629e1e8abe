/*
 * Copies a Shape's outline into a Path2D.Double when constructed and forwards every Shape method
 * to that copy, so the object can be serialized even when the source shape cannot.
 */
package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/** A copy of any Shape that can be serialized. */
public class SerializableShape implements Shape, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Path2D.Double is itself serializable, so default serialization writes this field, and later
     * changes to the source shape do not reach the copy.
     */
    private final Path2D.Double path;

    public SerializableShape(Shape s) {
        path = new Path2D.Double(s);
    }

    public Rectangle getBounds() { return path.getBounds(); }
    public Rectangle2D getBounds2D() { return path.getBounds2D(); }
    public boolean contains(double x, double y) { return path.contains(x, y); }
    public boolean contains(Point2D p) { return path.contains(p); }
    public boolean intersects(double x, double y, double w, double h) { return path.intersects(x, y, w, h); }
    public boolean intersects(Rectangle2D r) { return path.intersects(r); }
    public boolean contains(double x, double y, double w, double h) { return path.contains(x, y, w, h); }
    public boolean contains(Rectangle2D r) { return path.contains(r); }
    public PathIterator getPathIterator(AffineTransform at) { return path.getPathIterator(at); }
    public PathIterator getPathIterator(AffineTransform at, double flatness) { return path.getPathIterator(at, flatness); }
}
