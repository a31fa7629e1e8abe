/*
 * Stand-in for com.threed.jpct.Config of jPCT, a 3D renderer that is not rebuilt here. It only
 * lets the project's code compile: nothing registers Cool3D, and the members that would render
 * throw UnsupportedOperationException.
 */
package com.threed.jpct;

public class Config
{
  public static int maxPolysVisible;
  public static boolean fadeoutLight;

  public static void tuneForOutdoor()
  {
    throw new UnsupportedOperationException("The jPCT 3D engine is not available");
  }
}
