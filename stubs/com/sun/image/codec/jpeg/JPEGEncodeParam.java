/*
 * Replacement for com.sun.image.codec.jpeg.JPEGEncodeParam, Sun's old JPEG codec (gone since JDK
 * 7). It holds the quality that JPEGImageEncoder hands on to the javax.imageio JPEG writer.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam
{
  private float quality;

  JPEGEncodeParam(float quality)
  {
    this.quality = quality;
  }

  /**
   * Sets the quality, from 0 (smallest file) to 1 (best image). The javax.imageio writer always
   * writes baseline JPEG, so forceBaseline changes nothing.
   */
  public void setQuality(float quality, boolean forceBaseline)
  {
    this.quality = quality;
  }

  float getQuality()
  {
    return quality;
  }
}
