/*
 * Stand-in for com.apple.dts.FullScreenHelper, a Mac OS X 10.2 full-screen helper that this
 * machine cannot have. SlideShow calls it only on Mac OS X 10.2; here both calls leave the window
 * as it is.
 */
package com.apple.dts;

public class FullScreenHelper
{
  public static void startFullScreen()
  {
  }

  public static void endFullScreen()
  {
  }
}
