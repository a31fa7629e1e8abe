package com.t4l.awt;

import java.awt.Rectangle;

/** Something that shows objects on screen and can be told to redraw them. */
public interface Repaintable {
    /** Returns the screen area that the given objects cover. */
    public Rectangle getBounds(Object[] objects);
    public void repaint(Object obj);
    public void repaint(Object[] objects);
    public void repaint(Rectangle r);
    public void repaintAll();
}
