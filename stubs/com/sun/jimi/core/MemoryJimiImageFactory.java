/*
 * Replacement for com.sun.jimi.core.MemoryJimiImageFactory of Sun's Jimi image library: decoded
 * images are held in memory, as every image of this replacement is.
 */
package com.sun.jimi.core;

public class MemoryJimiImageFactory implements JimiImageFactory
{
  public MemoryJimiImageFactory()
  {
  }
}
