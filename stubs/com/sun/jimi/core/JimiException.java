/*
 * Replacement for com.sun.jimi.core.JimiException of Sun's Jimi image library: the checked
 * exception of the small Jimi replacement in this package, which works through javax.imageio.
 */
package com.sun.jimi.core;

public class JimiException extends Exception
{
  public JimiException(String message)
  {
    super(message);
  }

  public JimiException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
