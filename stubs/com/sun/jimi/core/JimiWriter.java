/*
 * Replacement for com.sun.jimi.core.JimiWriter of Sun's Jimi image library. It writes JPEG and BMP
 * with javax.imageio, and PICT with the javax.imageio writer of com.twelvemonkeys.imageio:imageio-
 * pict.
 */
package com.sun.jimi.core;

import com.sun.jimi.core.options.JPGOptions;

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

public class JimiWriter
{
  private String format;
  private JPGOptions options;
  private BufferedImage source;

  JimiWriter(String mimeType) throws JimiException
  {
    String type = mimeType.toLowerCase();
    if (type.equals("image/jpeg") || type.equals("image/jpg"))
    {
      format = "jpeg";
    }
    else if (type.equals("image/bmp") || type.equals("image/x-bmp"))
    {
      format = "bmp";
    }
    else if (type.equals("image/pict") || type.equals("image/x-pict"))
    {
      format = "pict";
    }
    else
    {
      throw new JimiException("No writer for " + mimeType);
    }
  }

  /** The JPEG quality; other formats have no options. */
  public void setOptions(JPGOptions options)
  {
    this.options = options;
  }

  public void setSource(BufferedImage image)
  {
    source = image;
  }

  /**
   * Writes the source image to out. JPEG and BMP hold no alpha, so for them an image with alpha is
   * first drawn onto an opaque RGB image.
   */
  public void putImage(OutputStream out) throws JimiException
  {
    if (source == null)
    {
      throw new JimiException("No image to write");
    }
    BufferedImage image = source;
    if (!format.equals("pict") && (image.getColorModel().hasAlpha() || image.getType() == BufferedImage.TYPE_CUSTOM))
    {
      BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = rgb.createGraphics();
      g.drawImage(image, 0, 0, null);
      g.dispose();
      image = rgb;
    }
    Iterator writers = ImageIO.getImageWritersByFormatName(format);
    if (!writers.hasNext())
    {
      throw new JimiException("No " + format + " writer is installed");
    }
    ImageWriter writer = (ImageWriter) writers.next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    if (format.equals("jpeg") && options != null && options.getQuality() >= 0)
    {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(Math.min(100, options.getQuality()) / 100f);
    }
    try
    {
      ImageOutputStream ios = ImageIO.createImageOutputStream(out);
      try
      {
        writer.setOutput(ios);
        writer.write(null, new IIOImage(image, null, null), param);
      }
      finally
      {
        ios.close();
      }
      out.flush();
    }
    catch (IOException e)
    {
      throw new JimiException("The " + format + " image could not be written", e);
    }
    finally
    {
      writer.dispose();
    }
  }
}
