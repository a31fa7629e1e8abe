/*
 * Stand-in for de.rennotro.dsj.DSFiltergraph of dsj (DirectShow for Java), a Windows host library
 * that this machine cannot have. It only lets the project's code compile:
 * de.rennotro.dsj.DSEnvironment is deliberately absent, so DSMiddleMan keeps DirectShow off, and
 * every member here that would reach DirectShow throws UnsupportedOperationException.
 */
package de.rennotro.dsj;

import java.beans.PropertyChangeListener;

public class DSFiltergraph
{
  protected DSFiltergraph()
  {
  }

  public static DSFiltergraph createDSFiltergraph(String path, int flags, PropertyChangeListener listener)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void play()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void pause()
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

  public int getTime()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public int getDuration()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void setTimeValue(int time)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public java.awt.image.BufferedImage getImage()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public float getFrameRate()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void setRate(float rate)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void setVolume(float volume)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }
}
