package com.t4l.awt;

/** A Paintable that holds resources that should be released when it is no longer needed.
 */
public interface DisposablePaintable extends Paintable {
    public void dispose();
}
