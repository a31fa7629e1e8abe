/*
 * Stand-in for com.threed.jpct.Camera of jPCT, a 3D renderer that is not rebuilt here. It only
 * lets the project's code compile: nothing registers Cool3D, and the members that would render
 * throw UnsupportedOperationException.
 */
package com.threed.jpct;

public class Camera
{
  public SimpleVector getPosition()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void setPosition(SimpleVector position)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void lookAt(SimpleVector target)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }
}
