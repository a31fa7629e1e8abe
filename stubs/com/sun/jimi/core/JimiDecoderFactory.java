/*
 * Replacement for com.sun.jimi.core.JimiDecoderFactory of Sun's Jimi image library: the decoder of
 * one image format, which JimiReader hands its stream to.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.io.InputStream;

public interface JimiDecoderFactory
{
  /** Decodes the first image of the stream. */
  BufferedImage decodeImage(InputStream in) throws JimiException;
}
