/*
 * Stand-in for com.threed.jpct.SimpleVector of jPCT, a 3D renderer that is not rebuilt here. It
 * only lets the project's code compile: nothing registers Cool3D, and the members that would
 * render throw UnsupportedOperationException.
 */
package com.threed.jpct;

public class SimpleVector
{
  public float x, y, z;

  public SimpleVector(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /** Adds v to this vector. */
  public void add(SimpleVector v)
  {
    x += v.x;
    y += v.y;
    z += v.z;
  }
}
