/*
 * Stand-in for com.threed.jpct.Primitives of jPCT, a 3D renderer that is not rebuilt here. It only
 * lets the project's code compile: nothing registers Cool3D, and the members that would render
 * throw UnsupportedOperationException.
 */
package com.threed.jpct;

public class Primitives
{
  public static Object3D getSphere(int faces, float scale)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public static Object3D getCone(int faces, float scale)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public static Object3D getDoubleCone(int faces, float scale)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public static Object3D getCylinder(int faces, float scale)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public static Object3D getPlane(int quads, float scale)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public static Object3D getPyramide(float scale)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }
}
