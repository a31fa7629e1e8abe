package com.t4l.awt;

/** A HasStroke whose parts may each have their own stroke. getStroke() returns the
 * leading stroke, and setStroke() applies one stroke to all the parts.
 */
public interface HasMultipleStrokes extends HasStroke {
}
