/*
 * Replacement for com.sun.jimi.core.JimiReader of Sun's Jimi image library. It decodes its stream
 * with the given decoder factory and hands the image out as an ImageProducer.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.InputStream;

public class JimiReader
{
  private JimiDecoderFactory decoderFactory;
  private InputStream input;
  private BufferedImage image;

  /** Images are always held in memory here, so the image factory only names that choice. */
  protected JimiReader(JimiImageFactory imageFactory, JimiDecoderFactory decoderFactory, InputStream input) throws JimiException
  {
    if (decoderFactory == null || input == null)
    {
      throw new JimiException("A decoder and an input stream are needed");
    }
    this.decoderFactory = decoderFactory;
    this.input = input;
  }

  /**
   * The image is always decoded in full before getImageProducer returns, which is what blocking
   * mode asks for; non-blocking reading is not offered.
   */
  public void setBlocking(boolean blocking)
  {
  }

  /** Decodes the image on the first call and returns a producer of it. */
  public ImageProducer getImageProducer() throws JimiException
  {
    if (image == null)
    {
      image = decoderFactory.decodeImage(input);
      if (image == null)
      {
        throw new JimiException("The stream holds no image");
      }
    }
    return image.getSource();
  }
}
