/*
 * Replacement for com.sun.jimi.core.options.JPGOptions of Sun's Jimi image library: the JPEG
 * quality that JimiWriter hands on to the javax.imageio JPEG writer.
 */
package com.sun.jimi.core.options;

public class JPGOptions
{
  private int quality = -1;

  public JPGOptions()
  {
  }

  /** Sets the quality in percent, from 0 (smallest file) to 100 (best image). */
  public void setQuality(int quality)
  {
    this.quality = quality;
  }

  /** Returns the quality in percent, or -1 when none was set. */
  public int getQuality()
  {
    return quality;
  }
}
