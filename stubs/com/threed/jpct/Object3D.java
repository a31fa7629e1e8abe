/*
 * Stand-in for com.threed.jpct.Object3D of jPCT, a 3D renderer that is not rebuilt here. It only
 * lets the project's code compile: nothing registers Cool3D, and the members that would render
 * throw UnsupportedOperationException.
 */
package com.threed.jpct;

/**
 * Every method here throws UnsupportedOperationException without touching the object, unlike
 * jPCT's Object3D, whose methods set the name and texture, rotate, translate and build the object,
 * and attach child objects.
 */
public class Object3D
{
  public void setName(String name)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void setTexture(String name)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void calcTextureWrapSpherical()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void setCollisionMode(int mode)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public Matrix getRotationMatrix()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void setRotationMatrix(Matrix matrix)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void build()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public SimpleVector getTransformedCenter()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void rotateX(float angle)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void rotateY(float angle)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void rotateZ(float angle)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void translate(float x, float y, float z)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void addChild(Object3D child)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }
}
