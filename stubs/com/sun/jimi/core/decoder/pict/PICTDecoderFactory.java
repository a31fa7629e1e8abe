/*
 * Replacement for com.sun.jimi.core.decoder.pict.PICTDecoderFactory of Sun's Jimi image library.
 * It decodes PICT images with the javax.imageio "pict" reader.
 */
package com.sun.jimi.core.decoder.pict;

import com.sun.jimi.core.ImageIODecoderFactory;

public class PICTDecoderFactory extends ImageIODecoderFactory
{
  public PICTDecoderFactory()
  {
    super("pict");
  }
}
