/*
 * Stand-in for de.rennotro.dsj.DSCapture of dsj (DirectShow for Java), a Windows host library that
 * this machine cannot have. It only lets the project's code compile: de.rennotro.dsj.DSEnvironment
 * is deliberately absent, so DSMiddleMan keeps DirectShow off, and every member here that would
 * reach DirectShow throws UnsupportedOperationException.
 */
package de.rennotro.dsj;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;

public class DSCapture extends DSFiltergraph
{
  /** A capture device of a capture graph. */
  public static class CaptureDevice
  {
    public void activate()
    {
      throw new UnsupportedOperationException("DirectShow is not available");
    }
  }

  public DSCapture(int flags, DSFilterInfo videoDevice, boolean useCrossbar, DSFilterInfo audioDevice, PropertyChangeListener listener)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public static DSFilterInfo[][] queryDevices()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void setCaptureFile(String path, DSFilterInfo videoCompressor, DSFilterInfo audioCompressor, boolean preview)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void record()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public boolean isValid()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public BufferedImage getImage()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public CaptureDevice getActiveVideoDevice()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }
}
