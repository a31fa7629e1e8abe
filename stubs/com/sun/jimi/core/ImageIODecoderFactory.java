/*
 * Part of the replacement for Sun's Jimi image library (no Jimi class of this name): a decoder
 * that hands the stream on to the javax.imageio reader of a format. BMP and PICT decode with it;
 * PICT needs com.twelvemonkeys.imageio:imageio-pict on the class path.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageIODecoderFactory implements JimiDecoderFactory
{
  private String format;

  protected ImageIODecoderFactory(String format)
  {
    this.format = format;
  }

  public BufferedImage decodeImage(InputStream in) throws JimiException
  {
    Iterator readers = ImageIO.getImageReadersByFormatName(format);
    if (!readers.hasNext())
    {
      throw new JimiException("No " + format + " reader is installed");
    }
    ImageReader reader = (ImageReader) readers.next();
    try
    {
      ImageInputStream iis = ImageIO.createImageInputStream(in);
      try
      {
        reader.setInput(iis, true, true);
        return reader.read(0);
      }
      finally
      {
        iis.close();
      }
    }
    catch (IOException e)
    {
      throw new JimiException("The " + format + " image could not be read", e);
    }
    finally
    {
      reader.dispose();
    }
  }
}
