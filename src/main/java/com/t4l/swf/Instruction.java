package com.t4l.swf;

/**
 * One step of a shape's outline as the renderer keeps it: a path segment, or a change of the
 * fill on either side or of the line style for the segments that follow.
 */
abstract class Instruction implements Cloneable {
   public abstract Object clone();
}
