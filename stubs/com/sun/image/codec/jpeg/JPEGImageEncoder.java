/*
 * Replacement for com.sun.image.codec.jpeg.JPEGImageEncoder, Sun's old JPEG codec (gone since JDK
 * 7). It encodes with the JPEG writer of javax.imageio at the quality of its JPEGEncodeParam.
 */
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder
{
  /** The quality of javax.imageio's JPEG writer when none is given. */
  private static final float DEFAULT_QUALITY = 0.75f;

  private OutputStream out;
  private JPEGEncodeParam param;

  JPEGImageEncoder(OutputStream out)
  {
    this.out = out;
  }

  public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image)
  {
    return new JPEGEncodeParam(DEFAULT_QUALITY);
  }

  public void setJPEGEncodeParam(JPEGEncodeParam param)
  {
    this.param = param;
  }

  /**
   * Writes the image as JPEG. JPEG holds no alpha, so an image with alpha is first drawn onto an
   * opaque RGB image.
   */
  public void encode(BufferedImage image) throws IOException
  {
    if (image.getColorModel().hasAlpha())
    {
      BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = rgb.createGraphics();
      g.drawImage(image, 0, 0, null);
      g.dispose();
      image = rgb;
    }
    Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
    if (!writers.hasNext())
    {
      throw new IOException("No JPEG writer is installed");
    }
    ImageWriter writer = (ImageWriter) writers.next();
    ImageWriteParam writeParam = writer.getDefaultWriteParam();
    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    writeParam.setCompressionQuality(param != null ? param.getQuality() : DEFAULT_QUALITY);
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    try
    {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(image, null, null), writeParam);
    }
    finally
    {
      writer.dispose();
      ios.close();
    }
    out.flush();
  }
}
