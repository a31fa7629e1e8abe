/*
 * Replacement for com.sun.glf.goodies.GradientPaintExt of Sun's GLF goodies, a linear gradient
 * through several colors. It hands the painting on to java.awt.LinearGradientPaint.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class GradientPaintExt implements Paint
{
  /** The smallest step between two color positions. */
  private static final float STEP = 1e-6f;

  private Paint paint;

  /**
   * Color 0 sits at start and color i at the fraction positions[i-1] of the way to end, so
   * positions holds colors.length-1 increasing values. Beyond the last position the last color
   * continues. Positions that do not increase are moved apart by the smallest step; when start
   * and end are the same point, the last color fills everything.
   */
  public GradientPaintExt(Point2D start, Point2D end, float[] positions, Color[] colors)
  {
    if (colors.length < 2 || start.equals(end))
    {
      paint = colors[colors.length - 1];
      return;
    }
    float[] fractions = new float[colors.length];
    for (int i = 1; i < fractions.length; i++)
    {
      fractions[i] = Math.max(positions[i - 1], fractions[i - 1] + STEP);
    }
    if (fractions[fractions.length - 1] > 1)
    {
      fractions[fractions.length - 1] = 1;
      for (int i = fractions.length - 2; i > 0; i--)
      {
        fractions[i] = Math.min(fractions[i], fractions[i + 1] - STEP);
      }
    }
    paint = new LinearGradientPaint(start, end, fractions, colors);
  }

  public GradientPaintExt(float x1, float y1, float x2, float y2, float[] positions, Color[] colors)
  {
    this(new Point2D.Float(x1, y1), new Point2D.Float(x2, y2), positions, colors);
  }

  public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
    AffineTransform xform, RenderingHints hints)
  {
    return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
  }

  public int getTransparency()
  {
    return paint.getTransparency();
  }
}
