/*
 * Replacement for com.sun.image.codec.jpeg.JPEGCodec, Sun's old JPEG codec (gone since JDK 7). It
 * hands the work on to the JPEG reader and writer of javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.InputStream;
import java.io.OutputStream;

public class JPEGCodec
{
  public static JPEGImageEncoder createJPEGEncoder(OutputStream out)
  {
    return new JPEGImageEncoder(out);
  }

  public static JPEGImageDecoder createJPEGDecoder(InputStream in)
  {
    return new JPEGImageDecoder(in);
  }
}
