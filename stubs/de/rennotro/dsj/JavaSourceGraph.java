/*
 * Stand-in for de.rennotro.dsj.JavaSourceGraph of dsj (DirectShow for Java), a Windows host
 * library that this machine cannot have. It only lets the project's code compile:
 * de.rennotro.dsj.DSEnvironment is deliberately absent, so DSMiddleMan keeps DirectShow off, and
 * every member here that would reach DirectShow throws UnsupportedOperationException.
 */
package de.rennotro.dsj;

import java.awt.Graphics;

public class JavaSourceGraph extends DSGraph
{
  public float getFrameRate()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public Graphics getDrawingSurface()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void submitFrame()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void step(int frames)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void stop()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void dispose()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void setTimeValue(int time)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void addFilterToGraph(DSFilterInfo filter)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public JavaSourceFilter insertJavaSourceFilter(int width, int height, float frameRate, int flags)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }
}
