package com.t4l.awt;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** Something that occupies a rectangle. */
public interface HasBounds {
    public Rectangle2D getBounds();
    public Point2D getCenter();
}
