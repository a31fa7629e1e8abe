package com.t4l.awt;

import java.awt.Graphics;

/** Something with a size that can paint itself, starting at (0,0).
 */
public interface Paintable {
    public int getWidth();
    public int getHeight();
    /** Paints this object.
     * @param topleft whether the painting is anchored at the top left corner
     * of the graphics (rather than at the object's own position).
     */
    public void paint(Graphics g, boolean topleft);
}
