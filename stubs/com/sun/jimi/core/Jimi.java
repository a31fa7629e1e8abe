/*
 * Replacement for com.sun.jimi.core.Jimi of Sun's Jimi image library. It makes the writers of the
 * small Jimi replacement in this package, which work through javax.imageio.
 */
package com.sun.jimi.core;

import java.io.OutputStream;

public class Jimi
{
  /**
   * Returns a writer for the MIME type: image/jpeg, image/bmp or image/pict (image/x-pict). The
   * image goes to the stream given to JimiWriter.putImage.
   */
  public static JimiWriter createJimiWriter(String mimeType, OutputStream out) throws JimiException
  {
    return new JimiWriter(mimeType);
  }
}
