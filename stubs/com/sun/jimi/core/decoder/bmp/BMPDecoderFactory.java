/*
 * Replacement for com.sun.jimi.core.decoder.bmp.BMPDecoderFactory of Sun's Jimi image library. It
 * decodes BMP images with the javax.imageio "bmp" reader.
 */
package com.sun.jimi.core.decoder.bmp;

import com.sun.jimi.core.ImageIODecoderFactory;

public class BMPDecoderFactory extends ImageIODecoderFactory
{
  public BMPDecoderFactory()
  {
    super("bmp");
  }
}
