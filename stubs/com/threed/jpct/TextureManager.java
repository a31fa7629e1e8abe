/*
 * Stand-in for com.threed.jpct.TextureManager of jPCT, a 3D renderer that is not rebuilt here. It
 * only lets the project's code compile: nothing registers Cool3D, and the members that would
 * render throw UnsupportedOperationException.
 */
package com.threed.jpct;

public class TextureManager
{
  public static TextureManager getInstance()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public boolean containsTexture(String name)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void addTexture(String name, Texture texture)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void replaceTexture(String name, Texture texture)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }
}
