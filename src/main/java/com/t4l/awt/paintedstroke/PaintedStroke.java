package com.t4l.awt.paintedstroke;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** A decorative border painted around the bounds of an object. A border can have parts that
 * go beneath the object and parts that go over it, so it is painted in two passes.
 */
public abstract class PaintedStroke {

    /** Paints one pass of the border around the bounds.
     * @param below true for the pass beneath the object, false for the pass above it.
     */
    public abstract void paintStoke(Graphics2D g, Rectangle2D bounds, boolean below);
}
