/*
 * Box-blurs ARGB pixel data in two separable passes: a sliding sum along each row fills a scratch
 * array, then a sliding sum down each column writes back into the copy of the source, which is
 * finally stored into the destination. blur averages all four channels; shadowBlur averages only
 * alpha, leaving colour zero, after cutting the radius to a quarter. Both borrow two width*height
 * int arrays from Closet, return them at the end, and check out a new ARGB image when dst is null.
 */
package com.t4l.image;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class FastBlur {
  public static BufferedImage blur(BufferedImage src, BufferedImage dst,
                                   int radius) {
    int width = src.getWidth();
    int height = src.getHeight();

    // The unpacking below treats each element as one int with alpha in the top byte, red, green
    // and blue below it.
    int[] pixels = Closet.getIntArray(width * height);
    src.getRaster().getDataElements(0, 0, width, height, pixels);

    int[] blurred = Closet.getIntArray(width * height);
    Arrays.fill(blurred, 0);

    // The clamp also sets the divisor: with width 5 and radius 8, radius becomes 4 and the weight
    // 1/(2*4+1) = 1/9.
    if (radius >= width) {
      radius = width - 1;
    }

    // Calculate the weight per pixel
    float mul = 1.f / ((radius * 2) + 1);

    // The same totals serve both passes and are reset for each row or column.
    int atot = 0, rtot = 0, gtot = 0, btot = 0;

    // Take an average of each horizontal row
    for (int i = 0; i < height; i++) {

      // Initialize totals
      atot = rtot = gtot = btot = 0;

      // Preloads indexes 0..radius-1; the main loop adds index j+radius first, so at j = 0 the
      // window covers 0..radius.
      for (int j = 0; j < radius; j++) {
        atot += (pixels[j + (i * width)] >> 24) & 0x000000FF;
        rtot += (pixels[j + (i * width)] >> 16) & 0x000000FF;
        gtot += (pixels[j + (i * width)] >> 8) & 0x000000FF;
        btot += (pixels[j + (i * width)] >> 0) & 0x000000FF;
      }

      // Each sum covers indexes j-radius..j+radius clipped to the row, yet is always multiplied by
      // 1/(2*radius+1) and truncated, so pixels within radius of an edge are averaged over fewer
      // values. Example: radius 2 at j = 0 sums indexes 0..2 and divides by 5.
      for (int j = 0; j < width; j++) {

        // Subtract pixel leaving scope
        if (j > radius) {
          // Index j-radius-1 has just left the window; the test j > radius keeps it at or after
          // the row's start.
          atot -= (pixels[j - radius - 1 + (i * width)] >> 24) & 0x000000FF;
          rtot -= (pixels[j - radius - 1 + (i * width)] >> 16) & 0x000000FF;
          gtot -= (pixels[j - radius - 1 + (i * width)] >> 8) & 0x000000FF;
          btot -= (pixels[j - radius - 1 + (i * width)] >> 0) & 0x000000FF;
        }

        // Add next pixel
        if ((j + radius) < width) {
          atot += (pixels[j + (i * width) + radius] >> 24) & 0x000000FF;
          rtot += (pixels[j + (i * width) + radius] >> 16) & 0x000000FF;
          gtot += (pixels[j + (i * width) + radius] >> 8) & 0x000000FF;
          btot += (pixels[j + (i * width) + radius] >> 0) & 0x000000FF;
        }

        // Store new pixel
        blurred[j + (i * width)] =
            ((int)(atot * mul) << 24) | ((int)(rtot * mul) << 16) |
            ((int)(gtot * mul) << 8) | ((int)(btot * mul) << 0);
      }
    }

    // Take an average of each vertical column
    for (int i = 0; i < width; i++) {

      // Initialize totals
      atot = rtot = gtot = btot = 0;

      // The extra j < height test is needed because radius was clamped only against width, so it
      // can exceed a short column's height.
      for (int j = 0; j < radius && j < height; j++) {
        atot += (blurred[i + (j * width)] >> 24) & 0x000000FF;
        rtot += (blurred[i + (j * width)] >> 16) & 0x000000FF;
        gtot += (blurred[i + (j * width)] >> 8) & 0x000000FF;
        btot += (blurred[i + (j * width)] >> 0) & 0x000000FF;
      }

      // Same window down each column, reading the row results and overwriting pixels, whose source
      // values are no longer needed.
      for (int j = 0; j < height; j++) {

        // Subtract pixel leaving scope
        if (j > radius) {
          atot -= (blurred[i + ((j - radius - 1) * width)] >> 24) & 0x000000FF;
          rtot -= (blurred[i + ((j - radius - 1) * width)] >> 16) & 0x000000FF;
          gtot -= (blurred[i + ((j - radius - 1) * width)] >> 8) & 0x000000FF;
          btot -= (blurred[i + ((j - radius - 1) * width)] >> 0) & 0x000000FF;
        }

        // Add next pixel
        if ((j + radius) < height) {
          atot += (blurred[i + ((j + radius) * width)] >> 24) & 0x000000FF;
          rtot += (blurred[i + ((j + radius) * width)] >> 16) & 0x000000FF;
          gtot += (blurred[i + ((j + radius) * width)] >> 8) & 0x000000FF;
          btot += (blurred[i + ((j + radius) * width)] >> 0) & 0x000000FF;
        }

        // Store new pixel
        pixels[i + (j * width)] =
            ((int)(atot * mul) << 24) | ((int)(rtot * mul) << 16) |
            ((int)(gtot * mul) << 8) | ((int)(btot * mul) << 0);
      }
    }

    // Without a destination, a new width-by-height ARGB image is checked out from ImageUtilities.
    if (dst == null) {
      dst = ImageUtilities.checkoutImage(width, height,
                                         BufferedImage.TYPE_INT_ARGB);
    }

    // dst must be at least width by height with an int-per-pixel raster, since the whole array is
    // written from 0,0.
    dst.getRaster().setDataElements(0, 0, width, height, pixels);

    // The arrays go back to the pool only after dst is written; neither may be used after this.
    Closet.putIntArray(pixels);
    Closet.putIntArray(blurred);

    return dst;
  }

  public static BufferedImage shadowBlur(BufferedImage src, BufferedImage dst,
                                         int radius) {
    // Truncated to a quarter: radius 10 becomes 2, and radius 3 becomes 0, which gives weight 1
    // and leaves alpha unchanged.
    radius = (int)(radius * 0.25);

    int width = src.getWidth();
    int height = src.getHeight();

    int[] pixels = Closet.getIntArray(width * height);
    src.getRaster().getDataElements(0, 0, width, height, pixels);

    int[] blurred = Closet.getIntArray(width * height);
    Arrays.fill(blurred, 0);

    if (radius >= width) {
      radius = width - 1;
    }

    // Calculate the weight per pixel
    float mul = 1.f / ((radius * 2) + 1);

    int atot = 0;

    // Take an average of each horizontal row, alpha only
    for (int i = 0; i < height; i++) {

      // Initialize totals
      atot = 0;

      for (int j = 0; j < radius; j++) {
        atot += (pixels[j + (i * width)] >> 24) & 0x000000FF;
      }

      // Only the alpha byte is summed and stored, so every colour channel in the result is zero.
      for (int j = 0; j < width; j++) {

        // Subtract pixel leaving scope
        if (j > radius) {
          atot -= (pixels[j - radius - 1 + (i * width)] >> 24) & 0x000000FF;
        }

        // Add next pixel
        if ((j + radius) < width) {
          atot += (pixels[j + (i * width) + radius] >> 24) & 0x000000FF;
        }

        // Store new pixel
        blurred[j + (i * width)] =
            ((int)(atot * mul) << 24);
      }
    }

    // Take an average of each vertical column, alpha only
    for (int i = 0; i < width; i++) {

      // Initialize totals
      atot = 0;

      for (int j = 0; j < radius && j < height; j++) {
        atot += (blurred[i + (j * width)] >> 24) & 0x000000FF;
      }

      for (int j = 0; j < height; j++) {

        // Subtract pixel leaving scope
        if (j > radius) {
          atot -= (blurred[i + ((j - radius - 1) * width)] >> 24) & 0x000000FF;
        }

        // Add next pixel
        if ((j + radius) < height) {
          atot += (blurred[i + ((j + radius) * width)] >> 24) & 0x000000FF;
        }

        // Store new pixel
        pixels[i + (j * width)] =
            ((int)(atot * mul) << 24);
      }
    }

    if (dst == null) {
      dst = ImageUtilities.checkoutImage(width, height,
                                         BufferedImage.TYPE_INT_ARGB, true);
    }

    // As in blur, the whole width-by-height array is written into dst from 0,0.
    dst.getRaster().setDataElements(0, 0, width, height, pixels);

    // Both borrowed arrays return to the pool after dst is filled.
    Closet.putIntArray(pixels);
    Closet.putIntArray(blurred);

    return dst;
  }
}
