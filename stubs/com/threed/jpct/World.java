/*
 * Stand-in for com.threed.jpct.World of jPCT, a 3D renderer that is not rebuilt here. It only lets
 * the project's code compile: nothing registers Cool3D, and the members that would render throw
 * UnsupportedOperationException.
 */
package com.threed.jpct;

import java.awt.Color;

public class World
{
  public World()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public Lights getLights()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void addLight(SimpleVector position, Color color)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void addObject(Object3D object)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public Object3D getObjectByName(String name)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public Camera getCamera()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void removeAllObjects()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void renderScene(FrameBuffer buffer)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void draw(FrameBuffer buffer)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }
}
