/*
 * Builds a width-by-height image on the default RGB color model with alpha premultiplied, cleared
 * to zero, and reporting TYPE_INT_ARGB from getType. Marking it as checked out schedules a timed
 * check through ActionManager; once the image is more than 30 seconds old, the check prints a
 * warning to standard error if image debugging is on and flush was never called, then stops
 * itself. Marking it as not checked out stops that check.
 */
package com.t4l.image;

import com.t4l.Closet;
import com.t4l.action.ActionManager;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.util.Arrays;
import java.util.Hashtable;

class CoercedBufferedImage extends MutableBufferedImage {
  private static ColorModel cm1 = ColorModel.getRGBdefault();
  /**
   * Premultiplied form of cm1: coerceData with true returns the model with alpha premultiplied;
   * the 1x1 raster exists only for that call.
   */
  private static ColorModel cm2 =
      cm1.coerceData(cm1.createCompatibleWritableRaster(1, 1), true);

  /**
   * Stack trace captured at construction only when the debugger's image mask is set; otherwise
   * null.
   */
  private String construction;
  private boolean flushedOnce = false;
  private long constructedTime;

  private Runnable runnable;

  public CoercedBufferedImage(int width, int height) {
    // The true argument declares the raster premultiplied, matching cm2.
    super(cm2, cm2.createCompatibleWritableRaster(width, height), true,
          new Hashtable());
    ImageUtilities.prepImageForTiger(this, false);

    //clear it
    int[] pixels = Closet.getIntArray(width);
    // The pooled array may hold old values, so it is zeroed before each row of width ints is
    // written as transparent black.
    Arrays.fill(pixels, 0);

    for (int i = 0; i < height; i++) {
      getRaster().setDataElements(0, i, width, 1, pixels);
    }

    // The array returns to the pool once every row is cleared.
    Closet.putIntArray(pixels);

    if (Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK)) {
      construction = ErrorManager.getStackTrace();
    }

    constructedTime = System.currentTimeMillis();
  }

  public void setImageIsFromCheckOut(boolean checkingOut) {
    if (checkingOut) {
      // The runnable is created once and reused on later check-outs.
      if (runnable == null) {
        runnable = new Runnable() {
          public void run() {
            // Until 30000 ms have passed since construction the check does nothing and stays
            // scheduled.
            if (System.currentTimeMillis() - constructedTime > 30000) {
              if (Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK)
                  && !flushedOnce) {
                if (construction != null) {
                  System.err.println(
                      "An image was checked out that was never flushed.  This is the stack trace of when that image was created:\n"
                      + construction);
                } else {
                  System.err.println(
                      "This image hasn't been checked back in, but when it was constructed the IMAGE_OUTPUT_MASK in the Debugger was not set to true, so the stack trace of its construction wasn't generated.");
                }
              }

              // Stops itself on its first run past 30 seconds, whether or not a warning was
              // printed.
              ActionManager.stopRunnable(this);
            }
          }
        };
      }

      ActionManager.scheduleTimedRunnable(runnable, 1000L);
    } else {
      if (runnable != null) {
        ActionManager.stopRunnable(runnable);
      }
    }
  }

  public void flush() {
    super.flush();
    // Once set, the warning is suppressed for this image.
    flushedOnce = true;
  }

  public int getType() {
    return BufferedImage.TYPE_INT_ARGB;
  }
}
