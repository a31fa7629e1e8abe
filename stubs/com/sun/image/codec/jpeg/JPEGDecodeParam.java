/*
 * Replacement for com.sun.image.codec.jpeg.JPEGDecodeParam, Sun's old JPEG codec (gone since JDK
 * 7). An interface, as batik's TIFF encoder and decoder expect: they name it in every TIFF they
 * write or read, and call these methods only for JPEG-compressed TIFF, which the javax.imageio
 * JPEG reader of this stand-in never hands them.
 */
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam
{
  int getWidth();

  int getHeight();

  int getHorizontalSubsampling(int component);

  int getVerticalSubsampling(int component);

  JPEGQTable getQTable(int tableNum);

  int getRestartInterval();

  int getDensityUnit();

  int getXDensity();

  int getYDensity();
}
