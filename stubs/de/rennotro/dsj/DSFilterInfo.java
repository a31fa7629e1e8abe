/*
 * Stand-in for de.rennotro.dsj.DSFilterInfo of dsj (DirectShow for Java), a Windows host library
 * that this machine cannot have. It only lets the project's code compile:
 * de.rennotro.dsj.DSEnvironment is deliberately absent, so DSMiddleMan keeps DirectShow off, and
 * every member here that would reach DirectShow throws UnsupportedOperationException.
 */
package de.rennotro.dsj;

public class DSFilterInfo
{
  public static DSFilterInfo createFileInfo(String path)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public static DSFilterInfo doNotRender()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public String getName()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public String getCLSID()
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }

  public void setPreferredFormat(int format)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }
}
