package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** Static helpers to build and inspect AffineTransforms. */
public class AffineTransformUtils {

    /** Returns the transform that maps the three old points onto the three new points.
     * The three old points must not lie on one line.
     */
    public static AffineTransform createTransform(Point2D oldP1, Point2D oldP2, Point2D oldP3,
            Point2D newP1, Point2D newP2, Point2D newP3) {
        return createTransform(oldP1.getX(), oldP1.getY(), oldP2.getX(), oldP2.getY(), oldP3.getX(), oldP3.getY(),
                newP1.getX(), newP1.getY(), newP2.getX(), newP2.getY(), newP3.getX(), newP3.getY());
    }

    /** Returns the transform that maps (oldX1,oldY1), (oldX2,oldY2) and (oldX3,oldY3) onto
     * (newX1,newY1), (newX2,newY2) and (newX3,newY3).
     * @throws IllegalArgumentException if the old points lie on one line.
     */
    public static AffineTransform createTransform(double oldX1, double oldY1, double oldX2, double oldY2, double oldX3, double oldY3,
            double newX1, double newY1, double newX2, double newY2, double newX3, double newY3) {
        // The transform that maps the unit triangle (0,0),(1,0),(0,1) onto a triangle has the
        // two edge vectors as its columns. The result is new * inverse(old).
        double a1 = oldX2 - oldX1, b1 = oldY2 - oldY1;
        double a2 = oldX3 - oldX1, b2 = oldY3 - oldY1;
        double det = a1 * b2 - a2 * b1;
        if (det == 0) {
            throw new IllegalArgumentException("The points (" + oldX1 + "," + oldY1 + "), (" + oldX2 + "," + oldY2 + ") and (" + oldX3 + "," + oldY3 + ") lie on one line.");
        }
        AffineTransform oldT = new AffineTransform(a1, b1, a2, b2, oldX1, oldY1);
        AffineTransform newT = new AffineTransform(newX2 - newX1, newY2 - newY1, newX3 - newX1, newY3 - newY1, newX1, newY1);
        try {
            newT.concatenate(oldT.createInverse());
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return newT;
    }

    /** Returns the transform that maps the rectangle src onto the rectangle dest. */
    public static AffineTransform createTransform(Rectangle2D src, Rectangle2D dest) {
        double sx = dest.getWidth() / src.getWidth();
        double sy = dest.getHeight() / src.getHeight();
        AffineTransform t = new AffineTransform();
        t.translate(dest.getX(), dest.getY());
        t.scale(sx, sy);
        t.translate(-src.getX(), -src.getY());
        return t;
    }

    /** Returns the angle, in radians, that the transform turns the x-axis by. */
    public static double getRotationAngle(AffineTransform t) {
        return Math.atan2(t.getShearY(), t.getScaleX());
    }

    /** Returns true if the transform only moves things (or does nothing). */
    public static boolean isTranslation(AffineTransform t) {
        return t.getScaleX() == 1 && t.getScaleY() == 1 && t.getShearX() == 0 && t.getShearY() == 0;
    }

    /** Returns the bounding rectangle of r after it is transformed by t. */
    public static Rectangle2D transform(AffineTransform t, Rectangle2D r) {
        return t.createTransformedShape(r).getBounds2D();
    }
}
