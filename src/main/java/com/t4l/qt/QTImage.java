/*
 * Moves pixels between QuickTime graphics worlds and Java ARGB BufferedImages, in both directions.
 * A QTImage owns a QDGraphics, and initialize() reads its PixMap's pixel format, bytes per pixel
 * and row stride. updateImage then walks that pixel buffer and repacks each pixel into an int ARGB
 * array for the destination raster. Constructors that take a Pict draw it into the graphics world
 * first, and getImageFromPict adds a size check around that path. The reverse direction is
 * paintImageInGWorld, which JPEG-encodes the image and has a QuickTime exporter draw it, and
 * copyImageToPixMap, which repacks ARGB ints into the PixMap's byte layout. Scratch arrays are
 * borrowed from Closet and put back after use.
 */
package com.t4l.qt;

import com.t4l.Closet;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.reflect.Reflection;

import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.qd.Pict;
import quicktime.qd.PixMap;
import quicktime.qd.QDConstants;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsExporter;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

/**
 *  <p>
 *  Converts between QuickTime images (PICT, QDGraphics, PixMap) and
 *  Java BufferedImages.
 *  </p>
 */
public class QTImage
{
  /**
   * Closet key under which paintImageInGWorld keeps its ByteArrayOutputStream between calls, so
   * the stream's grown capacity is reused instead of reallocated.
   */
  private static String BOS_CACHE_KEY = "qtimage.bos.cache";

  /**
   * Draws image into gw by a round trip: the image is written as JPEG bytes, wrapped in a QTHandle
   * and DataRef, decoded by a GraphicsImporter and drawn by the exporter. The same gw that was
   * passed in is returned.
   */
  public static QDGraphics paintImageInGWorld(BufferedImage image,QDGraphics gw) throws Exception
  {
    ByteArrayOutputStream os = null;
    Object closeted = Closet.get(BOS_CACHE_KEY);
    if (closeted != null)
    {
      os = (ByteArrayOutputStream) closeted;
      // reset() empties the cached stream but keeps its capacity, so bytes from the previous call
      // cannot end up before the new JPEG.
      os.reset();
    }

    // Reached on the first call, or whenever the closet held nothing under the key.
    if (os == null)
    {
      // Seems reasonable enough...
      int init_array = 1024 * 1024;
      os = new ByteArrayOutputStream(init_array);
    }
    ImageUtilities.writeJPEG(image, os);
    // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns the
    // written bytes.
    os.close();

    // 'JPEG' graphics exporter
    GraphicsExporter grex = new GraphicsExporter(1246774599);
    // These start as null so the finally block disposes only the native objects that were actually
    // created before any failure.
    QTHandle handle = null;
    DataRef dataRef = null;
    GraphicsImporter importer = null;
    try
    {
      // toByteArray returns only the bytes written, so the handle holds exactly the JPEG and not
      // the buffer's spare capacity.
      handle = new QTHandle(os.toByteArray());
      dataRef = new DataRef(handle);
      importer = new GraphicsImporter(dataRef);
      grex.setInputGraphicsImporter(importer);
      QDRect rect = new QDRect(image.getWidth(),image.getHeight());
      // The source and destination rects are the same, so the image is drawn at its own pixel
      // size.
      grex.drawInputImage(gw,rect, rect);
    }
    finally
    {
      // Every native object is released even if drawing threw. grex is disposed without a null
      // check because it was created before the try.
      if (handle != null) handle.disposeQTObject();
      if (dataRef != null) dataRef.disposeQTObject();
      if (importer != null) importer.disposeQTObject();
      grex.disposeQTObject();
    }

    // Keep the stream in the closet so it can be reused next time.
    os.flush();
    // Reached only when drawing succeeded, so the stream is handed back for the next call.
    Closet.put(BOS_CACHE_KEY, os);

    return gw;
  }

  /**
   * Draws pict into a new 32-bit QTImage sized d, or sized to the pict frame when d is null, and
   * copies the result into a fresh ARGB image. Areas above 4,000,000 pixels are rejected:
   * 2000x2000 passes, 2001x2000 throws.
   */
  public static BufferedImage getImageFromPict(Pict pict, Dimension d) throws Exception
  {
    // The QTImage is built before the null check, so when d is null the frame size worked out by
    // the constructor can be taken from img.d.
    QTImage img = new QTImage(pict,null, d);

    if (d == null) d = img.d;

    final int REASONABLE = 4000000;
    long area = d.width * d.height;
    if (area > REASONABLE) throw new RuntimeException("This image is too large (" + img.d.width + "x" + img.d.height + ").  Please use a smaller image.");

    try
    {
      BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
      img.updateImage(bi);

      return bi;
    }
    catch (OutOfMemoryError e)
    {
      // Logs the size that failed and rethrows, so the caller still receives the error.
      System.err.println("dimensions: " + d);
      throw e;
    }
  }

  /**
   * Releases the native graphics world and pix map when the object is collected. Each disposal has
   * its own try, so a failure in the first still lets the second run.
   */
  @Override
  protected void finalize()
  {
    try
    {
      g.disposeQTObject();
    }
    catch (QTException e)
    {
      // Just make it easier to catch during development.
      e.printStackTrace();
    }

    try
    {
      pixMap.disposeQTObject();
    }
    catch (QTException e)
    {
      // Just make it easier to catch during development.
      e.printStackTrace();
    }
  }

  /**
   * g is the graphics world that pictures are drawn into and pixels are read from, d is the pixel
   * size of the Java image, and rect is the drawing bounds.
   */
  QDGraphics g;
  Dimension d;
  QDRect rect;

  /**
   * Draws pict at its own frame into a new 32-bit world. initialize() runs again after the private
   * constructor has already run it, and it recomputes the same values.
   */
  public QTImage(Pict pict) throws QTException
  {
    this(pict,null, null);
    initialize();
  }

  /**
   * With no corrected size, the pict frame is used as rect and need not start at 0,0. Otherwise
   * rect is 0,0 to width,height. A caller's graphics world is used as given; if none is passed, a
   * 32-bit one is made.
   */
  private QTImage(Pict pict, QDGraphics g, Dimension correctedDimension) throws QTException
  {
    if (correctedDimension == null)
    {
      rect = pict.getPictFrame();
      d = new Dimension(rect.getWidth(),rect.getHeight());
    }
    else
    {
      // The dimension is copied, so later changes to the caller's object do not resize this image.
      d = new Dimension(correctedDimension.width,correctedDimension.height);
      rect = new QDRect(0,0,d.width,d.height);
    }

    if (g == null)
    {
      try
      {
        this.g = new QDGraphics(32, rect);
      }
      catch (QTException e)
      {
        // Prints the bounds that failed and rethrows.
        System.err.println("QTImage: Could not create a QDGraphics with the dimensions " + rect);
        throw e;
      }
    }
    else
    {
      this.g = g;
    }

    drawPict(pict);
    initialize();
  }

  /** The smallest alpha value (0-255, where 0 = transparent and 255 = opaque) to assign a pixel */
  private int minAlpha = 0;

  /** @see minAlpha */
  public void setMinimumAlpha(int minimumAlpha) { minAlpha = minimumAlpha; }

  public void drawPict(Pict pict) throws QTException
  {
    // Draws into the rect fixed at construction.
    pict.draw(g,rect);
  }

  /**
   * Creates an empty 32-bit world. A zero or negative width or height throws.
   */
  public QTImage(Dimension size) throws QTException
  {
    if (size.width > 0 && size.height > 0)
    {
      this.d = new Dimension(size);
      rect = new QDRect(0, 0, size.width, size.height);
      g = new QDGraphics(32, rect);
      initialize();
    }
    else
    {
      throw new RuntimeException("The dimensions of a QTImage must be positive integers.");
    }
  }

  /**
   * Uses the caller's graphics world, or creates one with the 0 argument shown. The size is not
   * validated here.
   */
  public QTImage(Dimension size, QDGraphics g) throws QTException
  {
    this.d = new Dimension(size);
    rect = new QDRect(0, 0, size.width, size.height);
    if (g == null)
    {
      this.g = new QDGraphics(0,rect);
    }
    else
    {
      this.g = g;
    }
    initialize();
  }

  /**
   * Chooses the byte order that updateImage reads each pixel with.
   */
  private int pixelFormat;
  /**
   * Caches the PixMap layout. bpp is bits per pixel divided by 8, so 32 bits gives 4. rl is bytes
   * per row, which can exceed width*bpp because of padding, so row offsets must use rl.
   */
  private void initialize()
  {
    pixMap = g.getPixMap();
    pixelFormat = pixMap.getPixelFormat();
    bpp = pixMap.getPixelSize() / 8;
    rl = pixMap.getRowBytes();
  }

  public QDGraphics getQDGraphics() { return g; }

  Random random = new Random();

  /**
   * Create a BufferedImage from this QDGraphics.
   * @return a BufferedImage
   */
  public BufferedImage getImage()
  {
    // The ARGB image is allocated once and refilled on each call, so an image returned earlier
    // changes with later calls. On failure the error is logged once, the cache is dropped and null
    // is returned, so the next call allocates again.
    if (internalImage == null)
    {
      internalImage = new BufferedImage(d.width,d.height,BufferedImage.TYPE_INT_ARGB);
    }

    try
    {
      updateImage(internalImage);
    }
    catch (Exception e)
    {
      ErrorManager.printOnce(e);
      internalImage = null;
    }

    return internalImage;
  }

  /**
   * When set, each row is mirrored: column x is written to width - x - 1.
   */
  boolean flipHorizontal = false;
  public void setFlipHorizontal(boolean flip)
  {
    flipHorizontal = flip;
  }
  public boolean isFlipHorizontal() { return flipHorizontal; }

  /**
   * Per-call cursor state for updateImage. x and y are the current pixel, bpp is bytes per pixel,
   * and rl is the row stride in bytes.
   */
  private int x = 0;
  private int y = 0;
  private int bpp;
  private int offset;
  private int rl;
  private int qtEnd;
  private int pixel;

  private int javaOffset = 0;
  private int qtOffset = 0;
  private boolean reportedOpaquePixel;

  BufferedImage internalImage;
  /**
   * Copy of the native pixel bytes, kept between calls so it can be refilled instead of
   * reallocated.
   */
  private byte[] qtData;
  private boolean copiedQTPixMap;
  private PixMap pixMap;
  int bit8, bit7, bit6, bit5;

  MediaTracker tracker = new MediaTracker(new JPanel());
  /**
   * Debug round trip: shows the image, copies it into a new world's PixMap, reads it back through
   * a QTImage and shows the result. Exceptions are only printed.
   */
  public static void testImage(BufferedImage image)
  {
    try
    {
      Dimension d = new Dimension(image.getWidth(), image.getHeight());
      QDGraphics g = new QDGraphics(new QDRect(d));
      Debugger.showImage(image, "tocopy");

      copyImageToPixMap(image, g.getPixMap());
      QTImage newI = new QTImage(d, g);

      BufferedImage copied = newI.getImage();
      Debugger.showImage(copied, "copied");

      g.disposeQTObject();
    }
    catch (Exception e)
    {
      System.out.println(e);
    }
  }

  /**
   * Copies this QDGraphics back to a Java image, which is assumed to be of the
   * same size as the QTImage.
   *
   * @param dest the destination BufferedImage.
   */
  public void updateImage(BufferedImage dest)
  {
    if (dest == null) throw new NullPointerException();

    // Only INT_ARGB is accepted, because pixels are packed straight into ARGB ints.
    if (dest.getType() != BufferedImage.TYPE_INT_ARGB)
    {
      throw new IllegalArgumentException("This method is only designed to work with BufferedImages of type INT_ARGB.  Illegal type " + Reflection.nameStaticField(BufferedImage.class,new Integer(dest.getType())));
    }

    // Locks dest while its raster is being rewritten. The cursor fields are instance state and are
    // not covered by this lock.
    synchronized (dest)
    {
      int red, green, blue, alpha;
      copiedQTPixMap = false;

      try
      {
        // qtData is null on the first call, so getBytes allocates it. Later calls copy into the
        // existing array, and if that copy throws, getBytes is used instead.
        if (qtData != null)
        {
          pixMap.getPixelData().copyToArray(0, qtData, 0, qtData.length);
          copiedQTPixMap = true;
        }
      }
      catch (Exception e)
      {
        System.err.println("QTImage: The following error occurred while trying to gather the QT image...");
        e.printStackTrace();
      }

      if (!copiedQTPixMap)
      {
        qtData = pixMap.getPixelData().getBytes();
      }

      red = green = blue = alpha = 0;
      // x and y are instance variables, not local.
      x = y = 0;

      reportedOpaquePixel = false;
      offset = qtData.length - d.width * d.height * bpp;

      // Scratch int array from Closet, returned once the raster has been written.
      int[] newArray = Closet.getIntArray(d.width * d.height);

      boolean debug = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);

      if (debug)
      {
        System.out.println("Pixel format: " + Reflection.nameStaticField(QDConstants.class, new Integer(pixelFormat)));
      }

      // One loop covers every pixel: x advances and wraps to 0 at the end of each row, and the
      // loop stops when y reaches the height.
      while (y < d.height)
      {
        if (flipHorizontal) javaOffset = d.width * y + d.width - x - 1;
        else javaOffset = d.width * y + x;
        // Row offsets use row bytes, not width. With rl = 448 and bpp = 4, pixel (3,2) starts at
        // 2*448 + 12 = 908.
        qtOffset = y * rl + x * bpp;

        if (pixelFormat == 32)
        {
          // This format stores alpha, red, green, blue. Alpha is raised to at least minAlpha.
          alpha = Math.max(minAlpha, qtData[qtOffset + 0] & 0xFF);
          red = qtData[qtOffset + 1] & 0xFF;
          green = qtData[qtOffset + 2] & 0xFF;
          blue = qtData[qtOffset + 3] & 0xFF;
        }
        else if (pixelFormat == 1094862674)
        {
          // This format stores alpha, blue, green, red.
          alpha = Math.max(minAlpha, qtData[qtOffset + 0] & 0xFF);
          blue = qtData[qtOffset + 1] & 0xFF;
          green = qtData[qtOffset + 2] & 0xFF;
          red = qtData[qtOffset + 3] & 0xFF;
        }
        else if (pixelFormat == 1111970369)
        {
          // This format stores blue, green, red, alpha.
          blue = qtData[qtOffset + 0] & 0xFF;
          green = qtData[qtOffset + 1] & 0xFF;
          red = qtData[qtOffset + 2] & 0xFF;
          alpha = Math.max(minAlpha, qtData[qtOffset + 3] & 0xFF);
        }
        else if (pixelFormat == 1380401729)
        {
          // This format stores red, green, blue, alpha.
          red = qtData[qtOffset + 0] & 0xFF;
          green = qtData[qtOffset + 1] & 0xFF;
          blue = qtData[qtOffset + 2] & 0xFF;
          alpha = Math.max(minAlpha, qtData[qtOffset + 3] & 0xFF);
        }
        else if (pixelFormat == 842285639)
        {
          // Three channel bytes in the order blue, green, red. There is no alpha, so the pixel is
          // made fully opaque.
          blue = qtData[qtOffset + 0] & 0xFF;
          green = qtData[qtOffset + 1] & 0xFF;
          red = qtData[qtOffset + 2] & 0xFF;
          alpha = 255;
        }
        else if (pixelFormat == 24)
        {
          // Red, green, blue with no alpha, so the pixel is made opaque.
          red = qtData[qtOffset + 0] & 0xFF;
          green = qtData[qtOffset + 1] & 0xFF;
          blue = qtData[qtOffset + 2] & 0xFF;
          alpha = 255;
        }
        else
        {
          // For an unknown format, the channels keep the previous pixel's values, or zeros for the
          // first pixel, and the message is logged once.
          String s = Reflection.nameStaticField(QDConstants.class, new Integer(pixelFormat));
          ErrorManager.printOnce("Unrecognized pixel format: " + s + " (" + pixelFormat + ")");
        }

        // Packs the channels as ARGB: alpha 255, red 16, green 32, blue 48 gives 0xFF102030.
        newArray[javaOffset] = (alpha << 24) + (red << 16) + (green << 8) + (blue);

        x++;
        // Any nonzero alpha counts here, so a minAlpha above 0 always sets this flag and prevents
        // the fallback below.
        if (alpha > 0) reportedOpaquePixel = true;
        if (x == d.width)
        {
          x = 0;
          y++;
        }
      }

      // If every pixel came back fully transparent, make them all opaque
      // so that the image is visible.
      if (!reportedOpaquePixel)
      {
        if (debug) System.out.println("QTImage: no opaque pixels found, so I'm making them all opaque");

        for (int i = 0; i < newArray.length; i++)
        {
          // Try to preserve RGB values, if present.
          int v = (newArray[i] & 16777215); // 2^24-1

          // Subtracting 2^24 wraps around to set the alpha byte to 255.
          v = v - 16777216;

          // Example: 0x00102030 - 0x01000000 wraps in two's complement to 0xFF102030, which keeps
          // the RGB and makes the pixel opaque.
          newArray[i] = v;
        }
      }

      // Writes the whole frame in one call. The raster copies the data, so the array can go back
      // to Closet right after.
      dest.getRaster().setDataElements(0, 0, d.width, d.height, newArray);
      Closet.putIntArray(newArray);

      // The image is removed again after the wait, so the shared tracker does not keep a reference
      // to each dest.
      tracker.addImage(dest, 0);
      try
      { tracker.waitForAll(); }
      catch (Exception e)
      {
        System.err.println("An exception occurred while waiting for an image to load.");
        e.printStackTrace();
      }
      tracker.removeImage(dest);
    }
  }

  /**
   * Copies a BufferedImage to a PixMap.
   *
   * @param source the source image - any size.
   * @param destination the destination PixMap.
   * @throws RuntimeException if the PixMap's size is different than the image's size.
   */
  private static void copyImageToPixMap(BufferedImage source, PixMap destination) throws Exception
  {
    // Null source or destination throws NullPointerException.
    if (source == null || destination == null) throw new NullPointerException();

    if (source.getType() != BufferedImage.TYPE_INT_ARGB)
    {
      throw new IllegalArgumentException("This method is only designed to work with BufferedImages of type INT_ARGB.  Illegal type " + Reflection.nameStaticField(BufferedImage.class,new Integer(source.getType())));
    }

    // Waits for source to finish loading before its pixels are read.
    MediaTracker tracker = new MediaTracker(new JPanel());
    tracker.addImage(source,0);
    try
    { tracker.waitForAll(); }
    catch (Exception e)
    {
      System.err.println("An exception occurred while waiting for an image to load.");
      e.printStackTrace();
    }

    tracker.removeImage(source);

    synchronized (source)
    {
      int red, green, blue, alpha;
      red = green = blue = alpha = 0;

      int destPixFormat = destination.getPixelFormat();
      int destRowBytes = destination.getRowBytes();
      int destPixelSize = destination.getPixelSize() / 8;
      int destArraySize = destination.getPixelData().getSize();
      int sourceWidth = source.getWidth();
      int sourceHeight = source.getHeight();

      // The pixel data must be exactly width*height*bytes per pixel, so a padded row stride is
      // rejected. A 10x10 map at 4 bytes needs 400 bytes, and 48 row bytes (480 in total) fails.
      if (destArraySize != sourceHeight * sourceWidth * destPixelSize)
      {
        throw new RuntimeException("Sizes do not match to copy to QDGraphics: " + sourceWidth + "x" + sourceHeight + " " + destArraySize + " " + destPixelSize + " " + destRowBytes + " " + destPixFormat);
      }
      int[] sourceArray = Closet.getIntArray(source.getWidth() * source.getHeight());
      // Both scratch arrays come from Closet and are returned after the copy.
      byte[] destArray = Closet.getByteArray(destArraySize);
      source.getRaster().getDataElements(0, 0, sourceWidth, sourceHeight, sourceArray);

      int sourceOffset = 0;
      int destOffset = 0;
      boolean debug = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);
      if (debug)
      {
        System.out.println("Pixel format: " + Reflection.nameStaticField(QDConstants.class, new Integer(destination.getPixelFormat())));
      }
      int y, x, t;
      for (y = 0; y < sourceHeight; y++)
      {
        for (x = 0; x < sourceWidth; x++)
        {
          sourceOffset = sourceWidth * y + x;
          destOffset = y * destRowBytes + x * destPixelSize;

          // Unpacks ARGB: 0x80FF0000 gives alpha 128, red 255, green 0, blue 0.
          t = sourceArray[sourceOffset];
          blue = t & 0xFF;
          green = (t >> 8) & 0xFF;
          red = (t >> 16) & 0xFF;
          alpha = (t >> 24) & 0xFF;

          if (destPixFormat == 32)
          {
            // The byte orders below mirror the ones updateImage reads, so a round trip keeps the
            // same channels.
            destArray[destOffset + 0] = (byte) alpha;
            destArray[destOffset + 1] = (byte) red;
            destArray[destOffset + 2] = (byte) green;
            destArray[destOffset + 3] = (byte) blue;
          }
          else if (destPixFormat == 1094862674)
          {
            destArray[destOffset + 0] = (byte) alpha;
            destArray[destOffset + 1] = (byte) blue;
            destArray[destOffset + 2] = (byte) green;
            destArray[destOffset + 3] = (byte) red;
          }
          else if (destPixFormat == 1111970369)
          {
            destArray[destOffset + 0] = (byte) blue;
            destArray[destOffset + 1] = (byte) green;
            destArray[destOffset + 2] = (byte) red;
            destArray[destOffset + 3] = (byte) alpha;
          }
          else if (destPixFormat == 1380401729)
          {
            destArray[destOffset + 0] = (byte) red;
            destArray[destOffset + 1] = (byte) green;
            destArray[destOffset + 2] = (byte) blue;
            destArray[destOffset + 3] = (byte) alpha;
          }
          else if (destPixFormat == 842285639)
          {
            // Three-byte layout, so alpha is dropped.
            destArray[destOffset + 0] = (byte) blue;
            destArray[destOffset + 1] = (byte) green;
            destArray[destOffset + 2] = (byte) red;
          }
          else if (destPixFormat == 24)
          {
            destArray[destOffset + 0] = (byte) red;
            destArray[destOffset + 1] = (byte) green;
            destArray[destOffset + 2] = (byte) blue;
          }
          else
          {
              String s = Reflection.nameStaticField(QDConstants.class, new Integer(destPixFormat));
              // For an unknown format, this pixel's bytes are left as the Closet array held them.
              ErrorManager.printOnce("Unrecognized pixel format: " + s + " (" + destPixFormat + ")");
          }
        }
      }

      // Writes all pixel bytes to the native buffer in one copy.
      destination.getPixelData().copyFromArray(0,destArray,0,destArraySize);
      Closet.putIntArray(sourceArray);
      Closet.putByteArray(destArray);
    }
  }
}
