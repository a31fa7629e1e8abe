/*
 * Replacement for org.jibble.epsgraphics.EpsGraphics2D, a Graphics2D that writes Encapsulated
 * PostScript. It hands the work on to net.sf.epsgraphics.EpsGraphics (epsgraphics 1.2), in RGB.
 */
package org.jibble.epsgraphics;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.epsgraphics.ColorMode;
import net.sf.epsgraphics.EpsGraphics;

public class EpsGraphics2D extends EpsGraphics
{
  /** Starts an EPS document with the given title and bounding box on out. */
  public EpsGraphics2D(String title, OutputStream out, int minX, int minY, int maxX, int maxY) throws IOException
  {
    super(title, out, minX, minY, maxX, maxY, ColorMode.COLOR_RGB);
  }
}
