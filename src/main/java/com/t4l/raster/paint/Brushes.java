/*
 * Supplies the built-in brushes in two forms: four public VisualBrush constants built in the
 * static initializer, and a table of eleven VisualBrushes, keyed by each brush's getName(), that
 * initialize fills on first use. The static initializer first hands initialize to MiscAWT's
 * event-dispatch-thread helper, then builds the constants. getBrushes always calls initialize
 * before returning the table. makeMask is a separate helper that turns a source image's alpha into
 * an inverted, black mask.
 */
package com.t4l.raster.paint;

import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Hashtable;

/** 
  * The built-in brushes, loaded lazily into a table keyed by brush name.
  */
public class Brushes
{
  /**
   * Stays null until initialize runs; the null test there means the table is built only once.
   */
  static Hashtable hash;
  public static final AbstractBrush ROUND_BRUSH;
  public static final AbstractBrush SQUARE_BRUSH;
  public static final AbstractBrush SLANTL_BRUSH;
  public static final AbstractBrush SLANTR_BRUSH;
  /**
   * Holds a name string matching the round brush's second constructor argument.
   */
  public static String DEFAULT_BRUSH;
  public static float DEFAULT_SOFTNESS;
  
  static
  {
    // The table fill goes through MiscAWT's dispatch-thread helper before the constants are
    // created; what its two boolean flags change is defined in that helper.
    MiscAWT.runInEventDispatchThread(true, false, new Runnable()
    {
      public void run()
      {
        initialize();
      }
    });
    // These constants are new objects, distinct from the table entries built with the same
    // arguments, so ROUND_BRUSH is not the instance stored under its name.
    ROUND_BRUSH = new VisualBrush(Brushes.class.getResource("resources/00round3d.snippet"), "a.00round3d.snippet", true, true, VisualBrush.SOFTNESS_RADIAL, 0.1, -1.0);
    SQUARE_BRUSH = new VisualBrush(Brushes.class.getResource("resources/00square3d.snippet"), "b.00square3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, 0.05, -1.0);
    SLANTL_BRUSH = new VisualBrush(Brushes.class.getResource("resources/00slantl3d.snippet"), "e.00slantl3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, 0.07, -1.0);
    SLANTR_BRUSH = new VisualBrush(Brushes.class.getResource("resources/00slantr3d.snippet"), "f.00slantr3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, 0.07, -1.0);

    DEFAULT_BRUSH = "a.00round3d.snippet";
    DEFAULT_SOFTNESS = 0.02F;
  }
  
  public static void initialize()
  {
    if (hash == null)
    {
      hash = new Hashtable();
      // Used only for the elapsed-time line printed when debugging is on.
      long startTime = System.currentTimeMillis();
      VisualBrush brush;
      // Uses the shorter constructor form, with false for the first flag and -1 as the last
      // argument.
      brush = new VisualBrush(Brushes.class.getResource("resources/00bubbles3d.snippet"), "k.00bubbles3d.snippet", false, true, -1);
      hash.put(brush.getName(), brush);

      brush = new VisualBrush(Brushes.class.getResource("resources/00flat3d.snippet"), "c.00flat3d.snippet", true, true, VisualBrush.SOFTNESS_MAX_RADIAL, 0.05, -1.0);
      hash.put(brush.getName(), brush);

      brush = new VisualBrush(Brushes.class.getResource("resources/00round3d.snippet"), "a.00round3d.snippet", true, true, VisualBrush.SOFTNESS_RADIAL, 0.1, -1.0);
      hash.put(brush.getName(), brush);

      brush = new VisualBrush(Brushes.class.getResource("resources/00slantl3d.snippet"), "e.00slantl3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, 0.07, -1.0);
      hash.put(brush.getName(), brush);

      brush = new VisualBrush(Brushes.class.getResource("resources/00slantr3d.snippet"), "f.00slantr3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, 0.07, -1.0);
      hash.put(brush.getName(), brush);

      brush = new VisualBrush(Brushes.class.getResource("resources/00square3d.snippet"), "b.00square3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, 0.05, -1.0);
      hash.put(brush.getName(), brush);

      // Unlike the other 3D entries, this one passes -1.0 for the first number and 0.01 for the
      // second.
      brush = new VisualBrush(Brushes.class.getResource("resources/00triangle3d.snippet"), "g.00triangle3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, -1.0, 0.01);
      hash.put(brush.getName(), brush);

      brush = new VisualBrush(Brushes.class.getResource("resources/00vert3d.snippet"), "d.00vert3d.snippet", true, true, VisualBrush.SOFTNESS_MAX_RADIAL, 0.05, -1.0);
      hash.put(brush.getName(), brush);

      // The last three entries use the four-argument constructor with no numeric settings.
      brush = new VisualBrush(Brushes.class.getResource("resources/star.snippet"), "h.star.snippet", true, false, VisualBrush.SOFTNESS_RADIAL);
      hash.put(brush.getName(), brush);

      brush = new VisualBrush(Brushes.class.getResource("resources/star_6.snippet"), "i.star_6", true, false, VisualBrush.SOFTNESS_RADIAL);
      hash.put(brush.getName(), brush);

      brush = new VisualBrush(Brushes.class.getResource("resources/starburst.snippet"), "j.starburst", true, false, VisualBrush.SOFTNESS_RADIAL);
      hash.put(brush.getName(), brush);

      if (Debugger.isDebugging())
      {
        System.out.println("Brushes: " + (System.currentTimeMillis() - startTime));
      }
      // Reassigns the same name the static initializer already set.
      DEFAULT_BRUSH = "a.00round3d.snippet";
    }
  }
  
  /**
   * Returns the shared table itself, so entries a caller adds or removes are seen by every later
   * caller.
   */
  public static Hashtable getBrushes()
  {
    initialize();
    return hash;
  }
  
  /**
   * Requires source to be backed by a DataBufferInt; otherwise the cast throws ClassCastException.
   * Each output pixel is black with alpha 255 minus the source alpha. For example, 0x80FF0000 has
   * alpha 128 and becomes 0x7F000000, and a fully transparent pixel becomes opaque black.
   */
  public static BufferedImage makeMask(BufferedImage source)
  {
    BufferedImage ret = ImageUtilities.checkoutImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
    int[] bPixels = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
    int[] retPixels = ((DataBufferInt) ret.getRaster().getDataBuffer()).getData();
    for (int i = 0; i < bPixels.length; i++)
    {
      // >> sign-extends, so the & 0xFF keeps only the alpha byte for pixels with alpha 128 or
      // more.
      int alpha = bPixels[i] >> 24 & 0xFF;
      retPixels[i] = ((255 - alpha) << 24);
    }
    return ret;
  }
}
