/*
 * Replacement for com.sun.image.codec.jpeg.JPEGImageDecoder, Sun's old JPEG codec (gone since JDK
 * 7). It decodes with the JPEG reader of javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JPEGImageDecoder
{
  private InputStream in;

  JPEGImageDecoder(InputStream in)
  {
    this.in = in;
  }

  /** Decodes the stream as JPEG, whatever it holds. */
  public BufferedImage decodeAsBufferedImage() throws IOException
  {
    Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
    if (!readers.hasNext())
    {
      throw new IOException("No JPEG reader is installed");
    }
    ImageReader reader = (ImageReader) readers.next();
    ImageInputStream iis = ImageIO.createImageInputStream(in);
    try
    {
      reader.setInput(iis, true, true);
      return reader.read(0);
    }
    finally
    {
      reader.dispose();
      iis.close();
    }
  }
}
