package com.t4l.awt;

/** A mapping that an image filter applies to the picture of an object, so that controls drawn
 * next to the object can be placed beside the filtered picture rather than its original bounds.
 */
public interface Transform {
}
