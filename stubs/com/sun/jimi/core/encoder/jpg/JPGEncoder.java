/*
 * Replacement for com.sun.jimi.core.encoder.jpg.JPGEncoder of Sun's Jimi image library. The
 * project only creates one and keeps it; JPEG writing goes through Jimi.createJimiWriter.
 */
package com.sun.jimi.core.encoder.jpg;

public class JPGEncoder
{
  public JPGEncoder()
  {
  }
}
