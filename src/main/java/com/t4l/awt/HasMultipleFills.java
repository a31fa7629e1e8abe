package com.t4l.awt;

/** A Fillable whose parts may each have their own fill (a group, or styled text).
 * getFill() returns the leading fill, and setFill() applies one fill to all the parts.
 */
public interface HasMultipleFills extends Fillable {
}
