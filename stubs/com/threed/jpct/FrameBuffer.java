/*
 * Stand-in for com.threed.jpct.FrameBuffer of jPCT, a 3D renderer that is not rebuilt here. It
 * only lets the project's code compile: nothing registers Cool3D, and the members that would
 * render throw UnsupportedOperationException.
 */
package com.threed.jpct;

import java.awt.Color;
import java.awt.Graphics;

public class FrameBuffer
{
  public FrameBuffer(int width, int height, int mode)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void enableRenderer(int renderer)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void setBoundingBoxMode(boolean mode)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void optimizeBufferAccess()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void clear(Color color)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void update()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }

  public void display(Graphics g)
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }
}
