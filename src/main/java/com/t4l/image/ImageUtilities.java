package com.t4l.image;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.error.NonReportedException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.qt.QTMiddleMan;
import com.t4l.svg.SVGRasterizer;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.SplashScreen;
import com.t4l.util.Strings;
import com.t4l.util.jni.LinuxJNI;
import com.t4l.util.jni.WinJNI;
import com.t4l.visual.VisualDocumentRenderer;
import com.t4l.win.MaskedFileSystemView;
import com.t4l.xml.XMLZipInputStream;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.FileChooserUI;

import sun.awt.shell.ShellFolder;

/**
 * Utility class for parsing image files and common operations on image (
 * {@link java.awt.Image}) objects. <br><br> A couple of terms are also used:
 * <br> <i>Toolkit</i> is a class which can parse and write image files.  Tool
 * kits are mapped to file types.  <br> <i>Type</i> is the internal type of a
 * buffered image record.  <br>
 * <i>Format</i> is actual encoding of the image information, jpeg, bmp, etc.
 * <br> <br> <b>Items of Interest</b> <br> <br>
 * <code>createImage(File)</code>, <code>createImage(URL)</code>, and
 * <code>createImage(byte[])</code> Take a raw image/file and produce an
 * <code>Image</code> (not a buffered image), <br> <br>
 * <code>createBufferedImage(Image)</code>, <code>createBufferedImage(File)</code>
 * , <code>createBufferedImage(URL)</code> and
 * <code>createBufferedImage(byte[])</code> Take a raw image/file and produce a
 * <code>BufferedImage</code> <br> <br> <code>write<i>XXX</i>(...)</code>
 * Write a buffered image in type <i>XXX</i> to an output stream <br> <br>
 * <code>getReadableFileTypes()</code> Table of readable file types.   <br> <br>
 * <code>getIcon()</code> Generate an <code>ImageIcon</code> from an image
 * <br> <br> <code>initialize()</code> Call this method to get Image Toolkits
 * immediately after start-up.   <br> <br> <code>createScaledImage(...)</code> scale a
 * buffered image into a new buffered image, optionally maintaining proportions <br>
 * <code>copy()</code> creates a copy of a particular buffered image <br>
 * <code>clearImage()</code> make an image a transparent black   <br> <br>
 * <code>downloadImage(...)</code>methods download an image from the network
 * <br> <br> <code>writeImage(....)</code> a method for quickly writing image
 * to disk.
 */
public class ImageUtilities {

  /**
   * The maximum image size.
   */
  public static Dimension maximumSize = new Dimension(2048, 1536);

  /**
   * A list of types supported by these utilities.
   */
  protected static String[] readableTypes = new String[0];

  /**
   * Handles lookups between a specific file type and a list of tool kits
   */
  private static Map readingMap = new Hashtable();
  /**
   * All toolkits that could be constructed.
   */
  private static Vector allToolkits = new Vector();
  private static boolean initialized = false;
  private static Map suffixMap = new Hashtable();

  /**
   * Initializes the image toolkits.  Clients may call this directly.
   * <br><br>This method may be called multiple times without loss since it
   * only runs once.
   *
   */
  public static synchronized void initialize(boolean initQT) {

    // initialized is set in the finally block below. Once any call has started, later calls return
    // at once, even if that first attempt threw partway through.
    if (initialized) {
      return;
    }

    // --------------------------------------------------------------------------------------------
    // Set up internal file type suffix hashes
    // --------------------------------------------------------------------------------------------

    suffixMap.put("jpeg", "jpg");
    // pict and pic map to pct only on the Mac, matching the pct reading entry, which is also
    // registered only there.
    if (OSTricks.usingMac) {
      suffixMap.put("pict", "pct");
      suffixMap.put("pic", "pct");
    }
    // suffixMap folds spelling variants into the key readingMap uses. Callers lowercase the suffix
    // before consulting it.
    suffixMap.put("tiff", "tif");
    suffixMap.put("jpgf", "jpg");
    suffixMap.put("bmpf", "bmp");
    suffixMap.put("pngf", "png");

    // --------------------------------------------------------------------------------------------
    // Set up toolkit arrays for various image file types
    // --------------------------------------------------------------------------------------------

    try {

      System.out.println("Image Utilities starting init");
      SplashScreen.setDisplayText(
          Strings.getDefaultStrings().get("ImageUtilities.InitializingImageToolkits"));

      long startTime = System.currentTimeMillis();
      // Each readingMap entry lists class names in preference order. createImage tries the
      // toolkits in this order and stops at the first one that returns an image.
      String jimiToolkit = "com.t4l.image.JimiImageToolkit";
      String qtImageToolkit = "com.t4l.image.QTImageToolkit";
      String imageIOToolkit = "com.t4l.image.ImageIOToolkit";
      String defaultJavaToolkit = "com.t4l.image.BasicJavaImageToolkit";

      // JPEGs
      readingMap.put(
          "jpg",
          new String[] {
              imageIOToolkit,
              "com.t4l.image.JpegImageToolkit",
              defaultJavaToolkit,
              qtImageToolkit
          });

      // PNGs
      readingMap.put(
          "png", new String[] {
              defaultJavaToolkit,
              imageIOToolkit,
              qtImageToolkit
          });

      // BMPs
      readingMap.put("bmp", new String[] {imageIOToolkit, jimiToolkit, qtImageToolkit});

      // GIFs
      readingMap.put(
          "gif",
          new String[] {
              "com.t4l.image.GifImageToolkit",
              defaultJavaToolkit,
              qtImageToolkit
          });

      // PCTs
      if (OSTricks.usingMac) {
        readingMap.put("pct", new String[] {jimiToolkit, qtImageToolkit});
      }

      // PSDs
      readingMap.put("psd", new String[] {qtImageToolkit});

      // WMFs
      readingMap.put("wmf", new String[] {"com.t4l.image.WMFImageToolkit"});

      // XPMs
      readingMap.put("xpm", new String[] {jimiToolkit});

      // XBMs
      readingMap.put("xbm", new String[] {jimiToolkit});

      // SVGs
      if (SVGImageToolkit.RASTERIZE_OK) {
        // svg is registered only when SVGImageToolkit reports that rasterizing works. Otherwise
        // svg is not readable here.
        readingMap.put("svg", new String[] {"com.t4l.image.SVGImageToolkit"});
      }
      // TIFs: use the QuickTime toolkit if QT is present on the Mac.
      if (OSTricks.usingMac && QTMiddleMan.isQTJavaWorking() && initQT) {
        // tif goes to QuickTime on the Mac when QT works and initQT is set, otherwise to the Tiff
        // toolkit above Java 1.3, otherwise to QuickTime if initQT is set. When none apply there
        // is no tif entry, and createImage then tries every constructed toolkit.
        readingMap.put("tif", new String[] {qtImageToolkit});
      } else if (SystemConfiguration.getJavaVersion() > 1.3) {
        readingMap.put("tif", new String[] {"com.t4l.image.TiffImageToolkit"});
      } else if (initQT) {
        readingMap.put("tif", new String[] {qtImageToolkit});
      }

      // --------------------------------------------------------------------------------------------
      // Convert all entries in readingMap to ImageToolkit arrays instead of
      // strings.
      //  (This will help keep file types from loading unusable toolkits.)
      // --------------------------------------------------------------------------------------------
      Hashtable toolkitInstances = new Hashtable();
      // Keys are copied out first because the loop below replaces each value in readingMap.
      Iterator keyIterator = readingMap.keySet().iterator();
      Vector keys = new Vector();
      while (keyIterator.hasNext()) {
        keys.add(keyIterator.next());
      }

      // Swap out all hash entries for toolkits
      for (int p = 0; p < keys.size(); p++) {

        // Look at the items in readingMap to swap out the string name entries
        // with class instances.
        String key = (String) keys.get(p);

        Object value = readingMap.get(key);
        // Values already converted to ImageToolkit[] are skipped.
        if (!(value instanceof String[])) {
          continue;
        }

        // The entry list for the current key
        Vector toolkitList = new Vector();
        String[] names = (String[]) value;

        // For each name in a file format's list, try to retrieve (or create)
        // a ImageToolkit instance.
        for (int p2 = 0; p2 < names.length; p2++) {

          // Get/create the toolkit instance
          ImageToolkit t = (ImageToolkit) toolkitInstances.get(names[p2]);
          // This local shadows the static readableTypes field, which this loop never changes. It
          // stays empty when the toolkit could not be built, so that toolkit is dropped for this
          // type.
          String[] readableTypes = new String[0];

          // toolkitInstances caches one instance per class name, so a toolkit listed for several
          // types is built once and added to allToolkits once. A failed construction is not
          // cached, so each later type listing the same name tries again, and printOnce keeps the
          // message to one.
          if (t == null) {
            // Toolkits are constructed using reflection so that a toolkit
            // that cannot be loaded is simply skipped.
            try {
              Class toolkitClass = Class.forName(names[p2]);
              Constructor toolkitConstructor = toolkitClass.getDeclaredConstructor();
              t = (ImageToolkit) toolkitConstructor.newInstance();
              toolkitInstances.put(names[p2], t);
              allToolkits.add(t);
            } catch (Throwable x) {
              // Output error only once per toolkit
              ErrorManager.printOnce(
                  "The toolkit \"" + names[p2] + "\" could not be constructed.");
            }
          }
          if (t != null) {
            readableTypes = t.getReadableFileTypes();
          }

          // If the file type is readable in the toolkit, add the toolkit as
          // part of the format's entry list.
          boolean hit = false;
          for (int p3 = 0; p3 < readableTypes.length; p3++) {
            // Matching ignores case. A toolkit stays in a type's list only if its own readable
            // types include that type.
            if (readableTypes[p3].equalsIgnoreCase(key)) {
              hit = true;
            }
          }
          if (hit) {
            toolkitList.add(t);
          }

        }

        // Assign a new entry list in readingMap for the current file type.
        readingMap.put(key, toolkitList.toArray(new ImageToolkit[toolkitList.size()]));
      }

      // --------------------------------------------------------------------------------------------
      // Indicate that init is complete.
      // --------------------------------------------------------------------------------------------
      SplashScreen.setDisplayText("");
      if (Debugger.isDebugging()) {
        System.err.println(("Toolkits Initialized (" + (System.currentTimeMillis() - startTime) + " ms)"));
      }

      // Create an default image cache table for compatible image types with
      // this configuration.
      gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
          .getDefaultConfiguration();
      // Maps the BufferedImage type the screen produces for each transparency mode to that mode.
      // If two modes yield the same type, the later put wins.
      compatibleImageTable = new Hashtable();

      // Record the image type of a compatible image for each transparency
      // mode and check the test images in to the image factory.
      BufferedImage test = gc.createCompatibleImage(16, 16, Transparency.TRANSLUCENT);
      compatibleImageTable.put(new Integer(test.getType()), new Integer(Transparency.TRANSLUCENT));
      // The 16x16 probes go into the image pool rather than being dropped, so later checkouts of
      // that size and type can reuse them.
      checkinImage(test);

      test = gc.createCompatibleImage(16, 16, Transparency.OPAQUE);
      compatibleImageTable.put(new Integer(test.getType()),
          new Integer(Transparency.OPAQUE));
      checkinImage(test);

      test = gc.createCompatibleImage(16, 16, Transparency.BITMASK);
      compatibleImageTable
          .put(new Integer(test.getType()), new Integer(Transparency.BITMASK));
      checkinImage(test);

      // Attempt to early initialize FileChoosers before they are needed.
      Runnable runnable = new Runnable() {
        public void run() {
          long t = System.currentTimeMillis();
          // The stack dump happens only under debugging and does not stop the warm-up.
          if (OSTricks.getOS() == 11) {
            if (Debugger.isDebugging())
              Thread.dumpStack();
          }
          try {
            FileSystemView fsv = new MaskedFileSystemView();
            if (Debugger.isDebugging()) {
              System.out.println(("FileChooser fsv: " + (System.currentTimeMillis() - t)));
              t = System.currentTimeMillis();
            }
            // The chooser is built and discarded at once; nothing keeps it.
            new JFileChooser(fsv);
          } catch (Throwable x) {
            ErrorManager.println(x);
          }
          long fc = System.currentTimeMillis() - t;
          System.out.println(("FileChooser: " + fc + " ms"));
        }
      };
      // On the Mac the chooser warm-up is queued on the event thread directly. Elsewhere it runs
      // only when VistaFileChooser cannot be built. In that case a background thread first walks
      // the desktop folders and then queues the warm-up.
      if (OSTricks.usingMac) {
        SwingUtilities.invokeLater(runnable);
      } else {
        boolean runFixes = true;
        if (OSTricks.getOS() == 11) {
          try {
            // Load the class dynamically so that a missing or failing
            // VistaFileChooser falls back to the fixes below.
            Class vistaClass = Class.forName("com.t4l.io.VistaFileChooser");
            vistaClass.newInstance();
            // Once VistaFileChooser constructs, neither the desktop walk nor the JFileChooser
            // warm-up runs.
            runFixes = false;
          } catch (Throwable x) {
            runFixes = true;
            if (Debugger.isDebugging()) {
              ErrorManager.println(x);
            }
          }
        }
        if (runFixes) {
          Runnable chooserFix = new Runnable() {
            public void run() {
              long t = System.currentTimeMillis();
              try {
                File file = new File(SystemConfiguration.desktop);
                if (file.isDirectory()) {
                  File[] flist = file.listFiles();
                  // Any failure here, including a null listing, is swallowed by the catch below,
                  // so the warm-up is still queued.
                  for (int q = 0; q < flist.length; q++) {
                    ShellFolder shellFolder = ShellFolder.getShellFolder(flist[q]);
                    // Only the desktop's immediate subfolders are listed; deeper levels are not
                    // visited.
                    if (shellFolder.isDirectory()) {
                      // Pre-load the folder's contents.
                      shellFolder.listFiles();
                    }
                  }
                }
              } catch (Throwable x) {
              }
              System.out.println(("FileChooser Initializer: " + (System.currentTimeMillis() - t) +
                  "ms"));
              try {
                SwingUtilities.invokeLater(runnable);
              } catch (Exception eh) {
              }
            }
          };
          new Thread(chooserFix, "FileChooser Initializer").start();
        }
      }

    } catch (Throwable x) {
      ErrorManager.println(x);
    } finally {
      // Marking done in finally keeps a failed start-up from being retried on every call.
      initialized = true;
    }
  }

  /**
   * Writes a buffered image out as a BMP to an an <code>OutputStream</code>.
   *
   * @param bi  The image.
   * @param out The stream.
   * @throws IOException Error accessing the stream.
   */
  public static void writeBMP(BufferedImage bi, OutputStream out) throws IOException {
    writeBMP(bi, out, null);
  }

  /**
   * Writes a buffered image out as a BMP to an <code>OutputStream</code>.
   *
   * @param bi       The image.
   * @param out      The stream.
   * @param settings The output settings.
   * @throws IOException Error accessing the stream.
   */
  public static void writeBMP(BufferedImage bi, OutputStream out, Map settings)
      throws IOException {
    // Use the ImageIO writer on Java 1.5 or greater.
    if (SystemConfiguration.getJavaVersion() >= 1.5f) {
      ImageIOToolkit.instance.writeImage(bi, out, "bmp", settings, null);
    } else {
      JimiImageToolkit.instance.writeImage(bi, out, "bmp", settings, null);
    }
  }

  /**
   * Writes a buffered image out as a GIF to an an <code>OutputStream</code>.
   *
   * @param bi  The image.
   * @param out The stream.
   * @throws IOException Error accessing the stream.
   */
  public static void writeGIF(BufferedImage bi, OutputStream out) throws IOException {
    writeGIF(bi, out, null);
  }

  /**
   * Writes a buffered image out as a GIF to an <code>OutputStream</code>.
   *
   * @param bi       The image.
   * @param out      The stream.
   * @param settings The output settings.
   * @throws IOException Error accessing the stream.
   */
  public static void writeGIF(BufferedImage bi, OutputStream out, Map settings)
      throws IOException {
    GifImageToolkit.instance.writeImage(bi, out, "gif", settings, null);
  }

  /**
   * Writes a buffered image out as a JPEG to an an <code>OutputStream</code>.
   *
   * @param bi  The image.
   * @param out The stream.
   * @throws IOException Error accessing the stream.
   */
  public static void writeJPEG(BufferedImage bi, OutputStream out) throws IOException {
    writeJPEG(bi, out, null);
  }

  /**
   * Writes a buffered image out as a JPEG to an <code>OutputStream</code>.
   *
   * @param bi       The image.
   * @param out      The stream.
   * @param settings The output settings.
   * @throws IOException Error accessing the stream.
   */
  public static void writeJPEG(BufferedImage bi, OutputStream out, Map settings)
      throws IOException {
    ImageIOToolkit.instance.writeImage(bi, out, "jpg", settings, null);
  }

  /**
   * Writes a buffered image out as a PNG to an an <code>OutputStream</code>.
   *
   * @param bi  The image.
   * @param out The stream.
   * @throws IOException Error accessing the stream.
   */
  public static void writePNG(BufferedImage bi, OutputStream out) throws IOException {
    writePNG(bi, out, null);
  }

  /**
   * Writes a buffered image out as a PNG to an <code>OutputStream</code>.
   *
   * @param bi       The image.
   * @param out      The stream.
   * @param settings The output settings.
   * @throws IOException Error accessing the stream.
   */
  public static void writePNG(BufferedImage bi, OutputStream out, Map settings) throws IOException {
    PngImageToolkit.instance.writeImage(bi, out, "png", settings);
  }

  /**
   * Writes a buffered image out as a BMP to the given file.
   *
   * @param bi   The image.
   * @param dest The output file.
   */
  public static void writeBMP(BufferedImage bi, File dest) throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(dest);
      writeBMP(bi, out);
    } finally {
      // If the FileOutputStream constructor throws, out is still null. The NullPointerException
      // from close is swallowed, so the caller sees the original IOException. The stream is always
      // closed here, never by the caller.
      try {
        out.close();
      } catch (Exception x) {
      }
    }
  }

  /**
   * Writes a file out as a JPEG to the given file.
   *
   * @param bi   The image.
   * @param dest The output file.
   * @throws IOException Error writing to the file.
   */
  public static void writeJPEG(BufferedImage bi, File dest) throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(dest);
      writeJPEG(bi, out);
    } finally {
      try {
        out.close();
      } catch (Exception x) {
      }
    }
  }

  /**
   * Writes a file out as a PNG to the given file.
   *
   * @param bi   The image.
   * @param dest The output file.
   * @throws IOException Error writing to the file.
   */
  public static void writePNG(BufferedImage bi, File dest) throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(dest);
      writePNG(bi, out);
    } finally {
      try {
        out.close();
      } catch (Exception x) {
      }
    }
  }

  /**
   * Writes a file out as a GIF to the given file.
   *
   * @param bi   The image.
   * @param dest The output file.
   * @throws IOException Error writing to the file.
   */
  public static void writeGIF(BufferedImage bi, File dest) throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(dest);
      writeGIF(bi, out);
    } finally {
      try {
        out.close();
      } catch (Exception x) {
      }
    }
  }

  /**
   * Writes a buffered image to file given the specified parameters.
   *
   * @param bi       The image.
   * @param file     The output file.
   * @param suffix   The specific suffix.  ("png", "jpg", etc.)
   * @param settings The resulting image settings.
   * @throws IOException
   */
  public static void writeImage(BufferedImage bi, File file, String suffix, Map settings)
      throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      writeImage(bi, out, suffix, settings);
    } finally {
      // Same close pattern as writeBMP(File). A failing close is swallowed after a successful
      // write.
      try {
        out.close();
      } catch (Exception x) {
      }
    }
  }

  /**
   * Writes an object that can be rendered onto a G2D to disk, in the specified
   * format using the specified settings.  The paintable's width/height are
   * used as the bounds for the output.
   *
   * @param paintable The paintable to render
   * @param file      The output file.
   * @param suffix    The format, ("png", "jpg", "tif", etc.)
   * @param settings  Settings for the output, this includes:
   *                  <ul>
   *                  <li><b>Transparent Background</b> --
   *                  true/false, controls whether the image has transparency
   *                  (may not apply for some image formats).</li>
   *                  </ul>
   * @throws IOException
   */
  public static void writeImage(Paintable paintable, File file, String suffix, Map settings)
      throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      writeImage(paintable, out, suffix, settings);
    } finally {
      try {
        out.close();
      } catch (Exception x) {
      }
    }
  }

  /**
   * Basic test to respond to if writing in a given format is supported.
   *
   * @return True if writing is supported and false otherwise.
   */
  public static boolean supportsWritingFileType(String suffix) {
    // Lowercased first, so "PNG" counts. These cases match the branches of
    // writeImage(BufferedImage, OutputStream, String, Map).
    suffix = suffix.toLowerCase();
    if (suffix.equals("jpeg") || (suffix.equals("jpg"))) {
      return true;
    } else if (suffix.equals("tiff") || (suffix.equals("tif"))) {
      return true;
    } else if (suffix.equals("bmp")) {
      return true;
    } else if (suffix.equals("gif")) {
      return true;
    } else if (suffix.equals("png")) {
      return true;
    } else if (suffix.equals("svg")) {
      return true;
    } else if (suffix.equals("pict") || (suffix.equals("pct"))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Writes an object that can be rendered onto a G2D to disk, in the specified
   * format using the specified settings.<br> <br>
   *
   * @param p          The paintable to render
   * @param out        The output stream.
   * @param suffix     The file type, ("png", "jpg", "tif", etc.)
   * @param settings   Settings for the output, this includes:
   *                   <ul> <li><b>Transparent
   *                   Background</b> -- true/false, controls whether the image
   *                   has transparency (may not apply for some image formats).
   *                   </li>
   *                   </ul>
   * @throws IOException
   */
  public static void writeImage(Paintable p, OutputStream out, String suffix,
      Map settings) throws IOException {

    // Write out BufferedImages
    if (p instanceof BufferedImagePaintable) {
      // A BufferedImagePaintable is written as is, so the white fill and the pooled image below
      // are skipped.
      BufferedImage bi = ((BufferedImagePaintable) p).getBufferedImage();
      writeImage(bi, out, suffix, settings);
      return;
    }

    // The pooled image comes back cleared to transparent. Unless "Transparent Background" is true,
    // the white fill below covers it before painting.
    BufferedImage bi = checkoutImage(p.getWidth(), p.getHeight(),
        BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g = bi.createGraphics();
    boolean trans = ImageToolkit.getBoolean(settings, "Transparent Background", false);
    if (!trans) {
      g.setColor(Color.white);
      g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
    }
    p.paint(g, true);
    g.dispose();
    writeImage(bi, out, suffix, settings);
    // The image returns to the pool only after the write has read it. Nothing may keep a reference
    // to it afterwards.
    checkinImage(bi);
  }

  /**
   * Taking a buffered image, writes it to the output stream.  Supports
   * writing out images in JPEG, BMP, GIF, PNG, SVG, PICT and TIFF.  Note that
   * the caller must still close the stream when this method completes.
   *
   * @param bi     The buffered image to write.
   * @param out    The stream to write.
   * @param suffix The format of the image (bmp, png, etc...)
   * @throws IOException In some cases, if the file could not be written.
   */
  public static void writeImage(BufferedImage bi, OutputStream out, String suffix, Map settings)
      throws IOException {
    // Suffixes are compared without regard to case. An unrecognised suffix writes nothing and
    // raises no error, so check supportsWritingFileType first.
    if (suffix.equalsIgnoreCase("jpeg") || suffix.equalsIgnoreCase("jpg")) {
      writeJPEG(bi, out, settings);
    } else if (suffix.equalsIgnoreCase("bmp")) {
      writeBMP(bi, out, settings);
    } else if (suffix.equalsIgnoreCase("gif")) {
      writeGIF(bi, out, settings);
    } else if (suffix.equalsIgnoreCase("png")) {
      writePNG(bi, out, settings);
    } else if (suffix.equalsIgnoreCase("svg")) {
      try {
        SVGImageToolkit svgToolkit = new SVGImageToolkit();
        svgToolkit.writeImage(bi, out, "svg", settings, null);
      } catch (ClassNotFoundException cnfe) {
        // A missing SVG class arrives as ClassNotFoundException and is rethrown unchecked with it
        // as the cause, keeping the IOException-only signature.
        RuntimeException rte = new RuntimeException();
        rte.initCause(cnfe);
        throw rte;
      }
    } else if (suffix.equalsIgnoreCase("pict") || suffix.equalsIgnoreCase("pct")) {
      // On the Mac, try the QT image toolkit to write the PICT files.
      ImageToolkit toolkit = null;
      // QuickTime is loaded by name, so this class still loads without it. Any failure leaves
      // toolkit null, and Jimi writes the PICT instead.
      if (OSTricks.usingMac) {
        try {
          Class qtToolkit = Class.forName("com.t4l.image.QTImageToolkit");
          Constructor toolkitConstructor = qtToolkit.getDeclaredConstructor();
          toolkit = (ImageToolkit) toolkitConstructor.newInstance();
        } catch (Throwable x) {
          // QT not available.
        }
      }
      if (toolkit == null) toolkit = new JimiImageToolkit();
      toolkit.writeImage(bi, out, "pct", settings, null);
    } else if (suffix.equalsIgnoreCase("tif") || suffix.equalsIgnoreCase("tiff")) {
      ImageToolkit toolkit = null;
      // As with PICT: QTTiffImageToolkit on the Mac when it can be built, TiffImageToolkit
      // otherwise. The toolkit is always told "tif", whichever spelling came in.
      if (OSTricks.usingMac) {
        try {
          Class qtToolkit = Class.forName("com.t4l.image.QTTiffImageToolkit");
          Constructor toolkitConstructor = qtToolkit.getDeclaredConstructor();
          toolkit = (ImageToolkit) toolkitConstructor.newInstance();
        } catch (Throwable x) {
          // QT not available.
        }
      }
      if (toolkit == null) toolkit = new TiffImageToolkit();
      toolkit.writeImage(bi, out, "tif", settings, null);
    }
  }

  /**
   * Basic test of if reading a file of the provided type seems supported.
   *
   * @param t    - the toolkit to consider
   * @param type - the file type
   * @return true if we expect the file type to import correctly
   */
  public static boolean supportsReadingFileType(ImageToolkit t, String type) {

    // Handle null objects or empty strings.
    if (type == null || type.length() == 0) {
      return false;
    }

    // Only deal with lower case type data.
    type = type.toLowerCase();

    // Test if the type is supported.
    String[] types = t.getReadableFileTypes();
    // There is no suffixMap folding here, so "jpeg" matches only if the toolkit itself lists
    // "jpeg". t must not be null.
    for (int tp = 0; tp < types.length; tp++) {
      if (types[tp].toLowerCase().equals(type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Basic test of if reading a file of the provided type seems supported.
   *
   * @param type - the file type
   * @return true if we expect the file type to import correctly
   */
  public static boolean supportsReadingFileType(String type) {

    // Handle null objects or empty strings.
    if (type == null || type.length() == 0) {
      // Before initialize has run, readingMap is empty and every type reports false.
      return false;
    }

    // Only deal with lower case type data.
    type = type.toLowerCase();

    // Connect type extension variants (i.e. tiffs)
    if (suffixMap.containsKey(type)) {
      type = (String) suffixMap.get(type);
    }

    // Test if the type is supported.
    if (readingMap.containsKey(type)) {
      // A present key is enough. It says nothing about whether any toolkit for the type could be
      // built.
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the readable file types (represented by unique strings),
   * including known suffix variants of them.
   *
   * @return The file types readable by <code>ImageUtilities</code>.
   */
  public static String[] getReadableFileTypes() {

    // Add in file types backed by managed/specialized image types.
    Vector list = new Vector();
    Iterator iterator = readingMap.keySet().iterator();
    while (iterator.hasNext()) {
      String s = (String) iterator.next();
      s = s.toLowerCase();
      if (list.contains(s) == false) {
        list.add(s);
      }
    }

    // Connect any variants we may be backing.
    iterator = suffixMap.keySet().iterator();
    while (iterator.hasNext()) {

      String s = (String) iterator.next();
      String v = (String) suffixMap.get(s);
      // A variant is listed only when its target is readable. For example, "tiff" appears only if
      // "tif" has an entry.
      if (readingMap.containsKey(v) == false) {
        continue;
      }

      s = s.toLowerCase();
      if (list.contains(s) == false) {
        list.add(s);
      }

    }

    // The order follows Hashtable iteration and is not sorted.
    return (String[]) list.toArray(new String[list.size()]);
  }

  /**
   * Same as <code>getReadableFileTypes()</code> but converts types to MIME
   * types.
   *
   * @see #getReadableFileTypes
   * @return The MIME Types supported by <code>ImageUtilities</code>.
   */
  public static String[] getReadableMimeTypes() {
    String[] fileTypes = getReadableFileTypes();
    return convertFileTypesToMimeTypes(fileTypes);
  }

  /**
   * Converts a MIME type to a file type.
   *
   * @param mime       the mime type, i.e. image/png
   * @return           the type (i.e. "png")
   */
  public static String convertMimeTypeToFileType(String mime) {

    // The specific prefixes must stay ahead of the general "image/x-" and "image/" rules below, or
    // "image/x-portable-bitmap" would reduce to "portable". A null mime throws
    // NullPointerException.
    if (mime.startsWith("image/florian")) {
      return "flo";
    }
    if (mime.startsWith("image/g3fax")) {
      return "g3";
    }
    if (mime.startsWith("image/x-cmu-raster")) {
      return "ras";
    }
    if (mime.startsWith("image/x-xbitmap")) {
      return "xbm";
    }
    if (mime.startsWith("image/x-xpixmap")) {
      return "xpm";
    }
    if (mime.startsWith("image/x-xwindowdump")) {
      return "xwd";
    }
    if (mime.startsWith("image/x-portable-anymap")) {
      return "pnm";
    }
    if (mime.startsWith("image/x-portable-bitmap")) {
      return "pbm";
    }
    if (mime.startsWith("image/x-portable-graymap")) {
      return "pgm";
    }
    if (mime.startsWith("image/x-quicktime")) {
      return "qtif";
    }
    if (mime.startsWith("image/x-jg")) {
      return "art";
    }
    if (mime.startsWith("image/x-icon")) {
      return "ico";
    }
    if (mime.startsWith("image/x-dwg")) {
      return "dxf";
    }
    if (mime.startsWith("image/jutvision")) {
      return "jut";
    }
    if (mime.startsWith("image/vasa")) {
      return "mcf";
    }
    if (mime.startsWith("image/naplps")) {
      return "nap";
    }
    if (mime.startsWith("image/x-niff")) {
      return "nif";
    }
    if (mime.startsWith("image/x-")) {

      // See what section fits our criteria.
      StringBuffer sb = new StringBuffer();
      mime = mime.substring("image/x-".length());

      int ctr = 0;
      // Only the leading letters are kept: "image/x-png" gives "png" and "image/x-ms-bmp" gives
      // "ms".
      while (ctr < mime.length() && Character.isLetter(mime.charAt(ctr))) {
        sb.append(mime.charAt(ctr++));
      }

      return sb.toString();
    }
    if (mime.startsWith("image/")) {

      // See what section fits our criteria.
      StringBuffer sb = new StringBuffer();
      mime = mime.substring("image/".length());

      int ctr = 0;
      // "image/svg+xml" gives "svg". A subtype that starts with a non-letter gives an empty
      // string.
      while (ctr < mime.length() && Character.isLetter(mime.charAt(ctr))) {
        sb.append(mime.charAt(ctr++));
      }

      return sb.toString();
    }

    System.err.println(("ImageUtilities could not map the mime type \"" + mime + "\" to a specific file suffix."));
    // Anything outside image/ yields null.
    return null;
  }

  /**
   * Converts a group of file types (i.e. "gif") into a group of mime types (i.e. "image/gif").
   *
   * @param types the types to convert
   * @return and array of mime types.
   */
  public static String[] convertFileTypesToMimeTypes(String[] types) {
    // The TreeSet sorts the result and merges duplicates, so "jpg" and "jpeg" together yield a
    // single "image/jpeg".
    TreeSet set = new TreeSet();

    for (int p = 0; p < types.length; p++) {

      // Fix extra mime types where required.
      if (types[p].equals("gif")) {
        // Comparisons are case-sensitive, so "GIF" falls to the last branch and gives
        // "image/x-GIF".
        set.add("image/gif");
      } else if (types[p].equals("jpeg") || types[p].equals("jpe") || types[p].equals("jpg") || types[p].equals("jfif")) {
        set.add("image/jpeg");
      } else if (types[p].equals("bm") || types[p].equals("bmp")) {
        set.add("image/bmp");
      } else if (types[p].equals("ief") || types[p].equals("iefs")) {
        set.add("image/ief");
      } else if (types[p].equals("pic") || types[p].equals("pict")) {
        set.add("image/pict");
      } else if (types[p].equals("fif")) {
        set.add("image/fif");
      } else if (types[p].equals("flo")) {
        set.add("image/florian");
      } else if (types[p].equals("g3")) {
        set.add("image/g3fax");
      } else if (types[p].equals("tiff") || types[p].equals("tif")) {
        set.add("image/tiff");
      } else if (types[p].equals("ras")) {
        set.add("image/x-cmu-raster");
      } else if (types[p].equals("xbm")) {
        set.add("image/x-xbitmap");
      } else if (types[p].equals("xpm")) {
        set.add("image/x-xpixmap");
      } else if (types[p].equals("xwd")) {
        set.add("image/x-xwindowdump");
      } else if (types[p].equals("pnm")) {
        set.add("image/x-portable-anymap");
      } else if (types[p].equals("pbm")) {
        set.add("image/x-portable-bitmap");
      } else if (types[p].equals("pgm")) {
        set.add("image/x-portable-graymap");
      } else if (types[p].equals("qif") || types[p].equals("qtif") || types[p].equals("qti")) {
        set.add("image/x-quicktime");
      } else if (types[p].equals("art")) {
        set.add("image/x-jg");
      } else if (types[p].equals("ico")) {
        set.add("image/x-icon");
      } else if (types[p].equals("dxf")) {
        set.add("image/x-dwg");
      } else if (types[p].equals("jut")) {
        set.add("image/jutvision");
      } else if (types[p].equals("mcf")) {
        set.add("image/vasa");
      } else if (types[p].equals("pct")) {
        // "pct" maps to image/x-pict while "pic" and "pict" map to image/pict. Converting
        // image/x-pict back gives "pict".
        set.add("image/x-pict");
      } else if (types[p].equals("nap") || types[p].equals("naplps")) {
        set.add("image/naplps");
      } else if (types[p].equals("nif")) {
        set.add("image/x-niff");
      } else
        set.add(("image/x-" + types[p]));
    }

    return (String[]) set.toArray(new String[set.size()]);
  }

  /**
   * Test to see if the image contains any partially transparent pixels.  (e.g.
   * not 0 or 100% alpha)
   *
   * @param bi The image.
   */
  public static boolean isPartiallyTransparent(BufferedImage bi) {

    // If there is no transparency information in an RGB image, there is no
    // transparency.
    if (bi.getType() == BufferedImage.TYPE_INT_RGB) {
      // TYPE_INT_RGB has no alpha channel, so no pixel can carry transparency.
      return false;
    }

    if (bi.getType() == BufferedImage.TYPE_INT_ARGB) {

      // For TYPE_INT_ARGB each data element is one int per pixel. A 640x480 image needs a
      // 307200-int buffer, borrowed from Closet and returned before the result.
      int[] pixels = Closet.getIntArray(bi.getWidth() * bi.getHeight());
      bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);

      boolean allNegativeOnes = true;
      boolean ret = false;

      for (int p = 0; p < pixels.length; p++) {

        // If all pixel data has an alpha of "-1"/0xFFFFFFFF, then assume
        // we were originally based on a type INT_RGB and test negative.
        int alpha = pixels[p] >> 24;  // Assumes ARGB ordering.
        // The shift is signed, so alpha ranges from -128 to 127. Alpha 0xFF gives -1, alpha 0x80
        // gives -128 and alpha 0x7F gives 127. Leading pixels with alpha 0xFF are passed over, and
        // the first pixel with any other alpha sets the result to true.
        if (alpha == -1 && allNegativeOnes) {
        } else if ((pixels[p] >> 24) != 255) {
          ret = true;
          break;
        } else {
          allNegativeOnes = false;
        }

      }
      Closet.putIntArray(pixels);
      return ret;
    }

    ///  Pixel Grabber / pixel-based code for other formats. ///

    PixelGrabber grabber = new PixelGrabber(bi, 0, 0, bi.getWidth(), bi.getHeight(), false);

    String errmsg = null;
    try {
      // With forceRGB false the grabber keeps the image's own colour model, so the pixels may come
      // back as int[] or byte[]. Only int[] is handled below.
      if (!grabber.grabPixels()) {
        errmsg = "Can't grab pixels from image.";
      }
    } catch (InterruptedException e) {
      errmsg = "Interrupted grabbing pixels from image.";
    }
    if (errmsg != null) {
      // A failed or interrupted grab becomes an unchecked exception, not a false result.
      throw new RuntimeException(("ImageUtilities: " + errmsg));
    }

    boolean allNegativeOnes = true;
    Object obj = grabber.getPixels();

    if (obj instanceof int[]) {

      int[] pixels = (int[]) obj;

      for (int p = 0; p < pixels.length; p++) {

        // If all pixel data has an alpha of "-1"/0xFFFFFFFF, then assume
        // we were originally based on a type INT_RGB and test negative.
        int alpha = pixels[p] >> 24;  // Assumes ARGB ordering.
        if (alpha == -1 && allNegativeOnes) {
        } else if ((pixels[p] >> 24) != 255) {
          return true;
        } else {
          allNegativeOnes = false;
        }

      }
      Closet.putIntArray(pixels);
      return false;

    } else if (obj instanceof byte[]) {
      // byte[] pixels come from byte-based colour models and are rejected outright.
      throw new RuntimeException("isPartiallyTransparent() doesn't know how to " +
          "work with byte-based images.  Only int-based images are supported.");
    }

    throw new RuntimeException("isPartiallyTransparent() could not recognize the format of the image." +
        "  Type \"" + obj.getClass().getName() + "\" is not supported.");
  }

  /**
   * Test to see if a file of the given file type is accepted by the system.
   *
   * @param f The file that will be tested against the list of known file types.
   * @return true if we expect the file type to import correctly
   */
  public static boolean accepts(File f) {
    // Decided by the type MiscIO reports for the file, checked against readingMap. No toolkit is
    // invoked.
    return supportsReadingFileType(MiscIO.getFileType(f, true));
  }

  /**
   * Test to see if the resource at the given URL is of a file type accepted
   * by the system.
   *
   * @param url The resource to test.
   * @return true if we expect the file type to import correctly
   */
  public static boolean accepts(URL url) {

    return supportsReadingFileType(MiscIO.getFileType(url, true));
  }

  /**
   * Creates a {@link FilenameFilter} reflecting the active readable file types
   * configuration.
   *
   * @return an image file filter
   */
  public static FilenameFilter getFilenameFilter() {
    initialize(false);
    // The filter is built once and reused. The SuffixFileFilter variant keeps the type list from
    // the first call.
    if (imageFilenameFilter != null) {
      return imageFilenameFilter;
    }

    if (OSTricks.getOS() == 11) {
      imageFilenameFilter = new SuffixFileFilter(getReadableFileTypes());
    } else {
      imageFilenameFilter = new FilenameFilter() {
        // This variant checks each name against readingMap at the time of the call.
        public boolean accept(File dir, String name) {
          final File file = new File(dir, name);
          final String fileType = MiscIO.getFileType(file, true);
          boolean accepted = supportsReadingFileType(fileType);
          return accepted;
        }

        public String toString() {
          return "ImageUtilities supported file formats.";
        }
      };
    }

    return imageFilenameFilter;
  }

  /**
   * Method to create an image object using an input string (typically a file
   * path or an URL.  If the resource cannot be located, the method throws an
   * error.
   *
   * @param path The path to the image.  This might be a file or a URL.
   * @return The image.
   * @throws RuntimeException The resource could not be located.
   */
  public static Image createImage(String path) {
    ImageUtilities.initialize(false);
    final File test = new File(path);
    // An existing file wins over URL parsing. A path that is neither an existing file nor a valid
    // URL throws.
    if (test.exists()) {
      return ImageUtilities.createImage(test);
    }
    try {
      final URL url = new URL(path);
      return ImageUtilities.createImage(url);
    } catch (MalformedURLException e) {
      throw new RuntimeException("Unable to locate the file/URL: \"" + path + "\".");
    }
  }

  /**
   * Method to create an image object using an input file.
   *
   * @param f the file to read.
   */
  public static Image createImage(File f) {
    return createImage(f, null);
  }

  /**
   * Method to create an image object using an input file.
   *
   * @param f the file to read.
   */
  public static Image createImage(final File f, FeedbackMonitor fm) {
    // A null, missing or directory file gives null rather than an exception.
    if (f == null || !f.exists() || f.isDirectory()) {
      return null;
    }

    // --------------------------------------------------------------------------------------
    // Initialize the image toolkit classes.
    // --------------------------------------------------------------------------------------

    initialize(false);

    // --------------------------------------------------------------------------------------
    // Get preferred image toolkits (try this if the tool kits are not a
    // resolved set.)
    // --------------------------------------------------------------------------------------

    ImageToolkit[] toolkits = null;
    String suffix = MiscIO.getSuffix(f);
    // An empty suffix counts as none, so the file is tried against every toolkit.
    if (suffix != null && suffix.length() == 0) {
      suffix = null;
    }

    if (suffix != null) {
      // Lowercasing before the suffixMap lookup lets "JPEG" resolve to "jpg".
      suffix = suffix.toLowerCase();

      // Try to substitute known variations of the file type name (i.e. jpeg
      // -> jpg)
      if (suffixMap.containsKey(suffix)) {
        suffix = (String) suffixMap.get(suffix);
      }

      // If there is a set resolution mapped to the file type, use it.
      if (readingMap.containsKey(suffix)) {
        toolkits = (ImageToolkit[]) readingMap.get(suffix);
      }

    }

    // If there is no toolkit resolution, try using all of the toolkits.
    if (toolkits == null) {
      if (imageOutput) {
        System.out.println(("\t... using all toolkits (\"" + suffix + "\")"));
      }
      // allToolkits holds only toolkits constructed during initialize, in the order they were
      // first listed.
      toolkits = (ImageToolkit[]) allToolkits.toArray(
          new ImageToolkit[allToolkits.size()]);
    }

    // --------------------------------------------------------------------------------------
    // Loop through the toolkits until we find one that works.
    // --------------------------------------------------------------------------------------
    for (int p = 0; p < toolkits.length; p++) {

      ImageToolkit toolkit = toolkits[p];

      try {
        Image image = toolkit.createImage(f, fm);

        // If the resource couldn't be read, try the next toolkit.
        if (image == null) {
          // A null result and a thrown error both move on to the next toolkit.
          continue;
        }

        if (imageOutput) {
          System.out.println(
              " ... used " + toolkit.getClass().getName() + " to read a file (\"" +
                  f.getAbsolutePath() + "\")");
        }

        return image;
      } catch (Throwable x) {
        if (imageOutput) {
          System.err.println(
              " ... the " + toolkit.getClass().getName() + " failed to read a file (\"" +
                  f.getAbsolutePath() + "\")");
          // The error itself is printed only for the last toolkit, and only when image output
          // debugging is on.
          if (p == toolkits.length - 1) {
            ErrorManager.println(x);
          }
        }
      }

    }

    // Reached when every toolkit declined or failed.
    return null;
  }

  /**
   * Creates an identical, working copy of the given image.
   *
   * @return A deep copy of the buffered image.
   */
  public static BufferedImage copy(BufferedImage bi) {
    // The copy is always a cleared TYPE_INT_ARGB image from the pool, whatever the source type.
    // The caller owns it and may check it in when done.
    BufferedImage bi2 = checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g2 = bi2.createGraphics();
    g2.drawImage(bi, 0, 0, null);
    g2.dispose();
    return bi2;
  }

  /**
   * Takes any rendered image data and attempts to encapsulate in a
   * <code>BufferedImage</code>.  It can be thought of as a simple way to wrap
   * <code>RenderedImage</code> objects such as <code>RenderedOp</code> objects
   * generated by applying Java Advanced Image (JAI) operations.
   *
   * @param renderedImage general image data
   * @return the image encapsulated in a buffered image.
   */
  public static BufferedImage createBufferedImage(RenderedImage renderedImage) {

    // If we already have a buffered image, just coerce and return it.
    if (renderedImage instanceof BufferedImage) {
      // A BufferedImage is coerced in place and returned as the same instance.
      BufferedImage bi = (BufferedImage) renderedImage;
      coerceImage(bi);
      return bi;
    }

    WritableRaster raster = null;
    Hashtable hashtable = new Hashtable();

    if (renderedImage.getData() instanceof WritableRaster) {
      raster = (WritableRaster) renderedImage.getData();
    } else {
      // A raster that is not writable is copied into a writable one of the same layout.
      raster = renderedImage.getData().createCompatibleWritableRaster();
      raster.setDataElements(0, 0, renderedImage.getData());
    }

    String[] keys = renderedImage.getPropertyNames();
    if (keys != null) {
      for (int index = 0; index < keys.length; index++) {
        hashtable.put(keys[index], renderedImage.getProperty(keys[index]));
      }
    }

    // Properties are copied so they survive the wrapping. The image starts marked not
    // premultiplied and is then coerced.
    BufferedImage bi = new MutableBufferedImage(renderedImage.getColorModel(), raster, false, hashtable);

    coerceImage(bi);

    return bi;
  }

  /**
   * Reads an array of bytes and converts them to a buffered image.  The
   * caller specifies a "file format" to assist the underlying toolkit(s) in
   * decoding the data.
   *
   * @param data   The encoded image information.
   * @param suffix The format to assume the data should be in. (e.g. "jpg" or
   *               "png") If it is null, all known image toolkits are used.
   * @return The expected buffered image.
   */
  public static BufferedImage createBufferedImage(byte[] data, String suffix) {
    Image image = createImage(data, suffix);
    // Gives null when no toolkit could read the data.
    BufferedImage bi = ImageUtilities.createBufferedImage(image);
    return bi;
  }

  /**
   * Sets up the image so that it is made up of just transparent pixels.  (Will
   * overwrite any garbage in the image.)
   *
   * @param bi The buffered image.
   */
  public static void clearImage(BufferedImage bi) {
    Graphics2D g = bi.createGraphics();
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
    g.dispose();
  }

  /**
   * Sets up the image so that it is made up of just the provided color's
   * pixels.  (Will overwrite any garbage in the image.  Note that this method
   * will NOT multiply the color's alpha with the image's contents since the
   * image is filled with the color's actual value.  (Use AlphaComposite on
   * your Graphics object to get the alpha multiplying effect you sought.)
   *
   * @param bi The buffered image.
   */
  public static void clearImage(BufferedImage bi, Color c) {
    int w = bi.getWidth();
    int[] array = Closet.getIntArray(w);
    // getRGB is the non-premultiplied ARGB int, and it is stored raw. The raster must therefore
    // hold one int per pixel, and a half-transparent colour is written unscaled.
    int value = c.getRGB();
    for (int x = 0; x < array.length; x++) {
      array[x] = value;
    }
    // One row is filled once and written to every row, so a 200x100 image takes 100 row writes.
    for (int y = 0; y < bi.getHeight(); y++) {
      bi.getRaster().setDataElements(0, y, w, 1, array);
    }
    Closet.putIntArray(array);
  }

  /**
   * Method to download an image directly from an address string.
   */
  public static Image downloadImage(String address, FeedbackMonitor fm) throws Exception {
    return downloadImage(new URL(address), fm);
  }

  /**
   * Method to download an image from a URL.  <br><br> A progress monitor is
   * an optional parameter for this operation. <br><br> If the URL refers to a
   * local temporary file, the file is read directly.  Errors are reported and
   * <code>null</code> is returned.
   */
  public static Image downloadImage(URL url, FeedbackMonitor fm) throws Exception {

    // --------------------------------------------------------------------------------------------
    // Make sure our input is valid.
    // --------------------------------------------------------------------------------------------
    if (url == null) {
      throw new NullPointerException("The URL provided in a call to downloadImage() was null.");
    }

    // --------------------------------------------------------------------------------------------
    // For file URLs pointing to temporary files, just read the file
    // directly.
    // --------------------------------------------------------------------------------------------
    Image image = null;

    try {

      try {

        String u = url.toString();

        // Only file URLs naming a temp file known to FileManager are read straight from disk.
        // Everything else, other local files included, is fetched through MiscIO.download.
        if (u.startsWith("file:")) {
          u = u.substring("file:".length());

          if (u.startsWith("\\")) {
            u = u.substring(0);
          }
          File f = new File(u);
          if (FileManager.isTempFile(f)) {
            image = createImage(f);
          }
        }

      } catch (Exception x) {

      }

      // Any failure in the temp-file shortcut is ignored, and the download path is used instead.
      if (image == null) {
        // The URL's suffix picks the toolkits; an unknown suffix tries them all.
        image = createImage(MiscIO.download(url, fm), MiscIO.getSuffix(url.toString(), false));
      }
    } catch (Exception x) {
      // Errors past the null check are logged, and null is returned rather than thrown.
      ErrorManager.println(x);
    }
    if (image != null && imageOutput) {
      System.out.println(" ... successfully downloaded \"" + url + "\"");
    }

    return image;
  }

  /**
   * Method to create a buffered image from the given file.
   *
   * @param file The file to convert into an image.
   * @return The image.
   * @throws RuntimeException The image could not be parsed/read into memory.
   */
  public static BufferedImage createBufferedImage(File file) {
    return createBufferedImage(file, null);
  }

  /**
   * Method to create a buffered image from the given file.
   *
   * @param file The file to convert into an image.
   * @return The image.
   * @throws RuntimeException The image could not be parsed/read into memory.
   */
  public static BufferedImage createBufferedImage(File file, FeedbackMonitor monitor) {

    // --------------------------------------------------------------------------------------------
    // Check our input conditions.
    // --------------------------------------------------------------------------------------------
    if (file == null) {
      throw new NullPointerException("The file provided in a call to createBufferedImage() was null.");
    }

    // --------------------------------------------------------------------------------------------
    // Get an image object and convert that to a buffered image...
    // --------------------------------------------------------------------------------------------
    try {
      // If no toolkit reads the file, createImage returns null and so does this call. Only an
      // exception thrown while reading or converting becomes the NonReportedException with the
      // localized message.
      return createBufferedImage(createImage(file, monitor));
    } catch (Exception x) {
      throw new NonReportedException(Strings.getDefaultStrings().get("ImageUtilities.UnsupportedFileError", file.getName()));
    }

  }

  /**
   * Method to create a buffered image from the given URL.
   *
   * @param url The resource to convert into an image.
   * @return The image.
   */
  public static BufferedImage createBufferedImage(URL url) {
    return createBufferedImage(url, null);
  }

  /**
   * Method to create a buffered image from the given URL.
   *
   * @param url The resource to convert into an image.
   * @return The image.
   */
  public static BufferedImage createBufferedImage(URL url, FeedbackMonitor monitor) {

    // --------------------------------------------------------------------------------------------
    // Check our input conditions.
    // --------------------------------------------------------------------------------------------
    if (url == null) {
      throw new NullPointerException("The url provided in a call to createBufferedImage() was null.");
    }

    // --------------------------------------------------------------------------------------------
    // Get an image object and convert that to a buffered image...
    // --------------------------------------------------------------------------------------------
    Image image = createImage(url, monitor);
    return createBufferedImage(image);
  }

  /**
   * Method to create a buffered image from the given file.
   *
   * @param file The file (or URL address) to convert into an image.
   * @return The image.
   * @throws RuntimeException The resource could not be located.
   */
  public static BufferedImage createBufferedImage(String file) {
    Image image = createImage(file);
    return createBufferedImage(image);
  }

  /**
   * Forces lazy re-calculation of the unpremultiplied data.  Clients rarely are
   * required to call this method.
   *
   * @param bi the image to coerce.
   */
  public static void coerceImage(BufferedImage bi) {
    // Convert the image to premultiplied data, keeping the pixel values.

    if (!bi.isAlphaPremultiplied()) {

      final int width = bi.getWidth();
      final int height = bi.getHeight();
      // The int buffer assumes one packed int per pixel, so this suits int-based rasters.
      // width*height ints are borrowed from Closet and handed back at the end.
      final int[] pixels = Closet.getIntArray(width * height);
      bi.getRaster().getDataElements(0, 0, width, height, pixels);
      // coerceData(true) multiplies the colour channels by alpha and marks the image
      // premultiplied. Writing the saved elements back afterwards restores the original numbers,
      // so only the flag changes. 0x80FF0000 would become 0x80800000 and is then put back to
      // 0x80FF0000.
      bi.coerceData(true);
      bi.getRaster().setDataElements(0, 0, width, height, pixels);
      Closet.putIntArray(pixels);

    }
  }

  /**
   * Creates an image, loading it with data from the given URL.
   */
  public static Image createImage(URL url) {
    return createImage(url, null);
  }

  /**
   * Creates an image, loading it with data from the given URL.
   */
  public static Image createImage(URL url, FeedbackMonitor pm) {
    // --------------------------------------------------------------------------------------------
    // Download the resource and construct an image object using that data.
    // --------------------------------------------------------------------------------------------
    if (url == null) {
      throw new NullPointerException("The url provided in a call to createImage() was null.");
    }

    try {
      return downloadImage(url, pm);
    } catch (Exception x) {
      System.err.println(("The following error occurred while trying to create the image \"" + url + "\""));
      ErrorManager.println(x);
    }
    return null;
  }

  /**
   * Creates an image based on raw data where the caller indicates the
   * expected file format.
   *
   * @param data   The image data.
   * @param format The expected format of the image (i.e. "png" or "bmp").  If
   *               null is provided or the format is unknown, all toolkits
   *               are tried.
   * @return The image.
   */
  public static Image createImage(byte[] data, String format) {

    // --------------------------------------------------------------------------------------
    // Initialize the image toolkit classes.
    // --------------------------------------------------------------------------------------

    initialize(false);

    // --------------------------------------------------------------------------------------
    // Get preferred image toolkits (try this if the tool kits are not a
    // resolved set.)
    // --------------------------------------------------------------------------------------

    ImageToolkit[] toolkits = null;

    // Unlike the file variant, the format is not lowercased, so "JPG" matches neither map and
    // falls back to all toolkits. A null format also tries all toolkits.
    if (format != null) {
      if (suffixMap.containsKey(format)) {
        format = (String) suffixMap.get(format);
      }
      if (readingMap.containsKey(format)) {
        toolkits = (ImageToolkit[]) readingMap.get(format);
      }
    }

    // If there is no toolkit resolution, try using all of the toolkits.
    if (toolkits == null) {
      if (imageOutput) {
        System.out.println(("\t... used all toolkits (\"" + format + "\")"));
      }
      toolkits = (ImageToolkit[]) allToolkits.toArray(
          new ImageToolkit[allToolkits.size()]);
    }

    // --------------------------------------------------------------------------------------
    // Loop through the toolkits until we find one that works.
    // --------------------------------------------------------------------------------------
    for (int p = 0; p < toolkits.length; p++) {

      ImageToolkit toolkit = toolkits[p];

      try {
        // Each toolkit receives the possibly remapped format, which is null when the caller gave
        // none.
        Image image = toolkit.createImage(data, format, null);

        // If the resource couldn't be read, try the next toolkit.
        if (image == null) {
          continue;
        }

        if (imageOutput) {
          System.out.println(
              " ... used " + toolkit.getClass().getName() + " to read a byte array" +
                  " (of type \"" + format + "\")");
        }

        return image;
      } catch (Throwable x) {
        if (imageOutput) {
          System.err.println(
              " ... the " + toolkit.getClass().getName() + " failed to read a byte array" +
                  " (of type \"" + format + "\")");
        }
      }

    }

    System.err.println("There were no toolkits available to read this image.");
    return null;
  }

  /**
   * <b>Experimental Method!</b> <br> <br> Horizontally flips the subject image.
   *
   * @param bi the image to flip
   * @return the flipped image
   */
  public static BufferedImage flipHorizontal(BufferedImage bi) {

    // A new image is allocated here, not taken from the pool.
    BufferedImage bi2 = createBufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g = bi2.createGraphics();

    // The corners pair as labelled: top-left to top-right, top-right to top-left, bottom-left to
    // bottom-right. This gives x' = w - x, so with w = 100 a pixel at x = 10 lands at x = 90.
    AffineTransform t = AffineTransformUtils.createTransform(
        new Point(0, 0), //top-left
        new Point(bi.getWidth(), 0), //top-right
        new Point(0, bi.getHeight()), //bottom-left
        new Point(bi.getWidth(), 0), //top-right
        new Point(0, 0), //top-left
        new Point(bi.getWidth(), bi.getHeight())); //bottom-right
    g.setTransform(t);
    g.drawImage(bi, 0, 0, null);
    g.dispose();

    return bi2;
  }

  /**
   * <b>Experimental Method!</b> <br> <br> Vertically flips the subject image.
   *
   * @param bi the image to flip
   * @return the flipped image
   */
  public static BufferedImage flipVertical(BufferedImage bi) {

    BufferedImage bi2 = createBufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g = bi2.createGraphics();

    // Top-left pairs with bottom-left, top-right with bottom-right and bottom-left with top-left,
    // giving y' = h - y. With h = 50 a pixel at y = 5 lands at y = 45.
    AffineTransform t = AffineTransformUtils.createTransform(
        new Point(0, 0), //top-left
        new Point(bi.getWidth(), 0), //top-right
        new Point(0, bi.getHeight()), //bottom-left
        new Point(0, bi.getHeight()), //bottom-left
        new Point(bi.getWidth(), bi.getHeight()), //bottom-right
        new Point(0, 0)); //top-left
    g.setTransform(t);
    g.drawImage(bi, 0, 0, null);
    g.dispose();

    return bi2;
  }

  /**
   * Method to create an icon object using an input string (typically a file
   * path or an URL).
   *
   * @param path The path to the icon image.  This might be a file or a URL.
   * @return The icon.
   */
  public static ImageIcon getIcon(String path) {
    return new ImageIcon(createImage(path));
  }

  public static ImageIcon getIcon(File file) {
    try {
      // This goes through a URL, so it reaches downloadImage. A temp file is read directly; any
      // other file goes through MiscIO.download.
      return getIcon(file.toURI().toURL());
    } catch (MalformedURLException e) {
      ErrorManager.println(e);
      return null;
    }
  }

  /**
   * Method to create an icon object using a URL.  If the icon cannot be
   * loaded, a <code>null</code> reference is returned.
   *
   * @param url The path to the icon image.
   * @return The icon.
   */
  public static ImageIcon getIcon(URL url) {
    Image image = createImage(url);
    // Gives null, not an empty icon, when the image could not be made.
    if (image == null) {
      return null;
    }
    ImageIcon icon = new ImageIcon(image);
    return icon;
  }

  private static BufferedImage convertToIntImage(BufferedImage bi) {
    BufferedImage d = null;
    d = checkoutImage(bi.getWidth(), bi.getHeight());
    Graphics2D g = d.createGraphics();
    g.drawImage(bi, 0, 0, null);
    g.dispose();
    return d;
  }

  private static MediaTracker mediaTracker = new MediaTracker(new Canvas());

  /**
   * Creates a buffered image version of the given image.
   *
   * @param image The image to convert into a buffered image.
   * @return The information for the image as a buffered image.
   */
  public static BufferedImage createBufferedImage(Image image) {

    // --------------------------------------------------------------------------------------------
    // Check our input conditions.
    // --------------------------------------------------------------------------------------------
    if (image == null) {
      return null;
    }

    // --------------------------------------------------------------------------------------------
    // Buffered images don't require any of the overhead associated with
    // media-tracker based operations.
    // --------------------------------------------------------------------------------------------
    if (image instanceof BufferedImage) {
      // TYPE_CUSTOM images skip this shortcut and go through ImageLoader or the media tracker
      // below.
      if (((BufferedImage) image).getType() != BufferedImage.TYPE_CUSTOM) {

        int type = ((BufferedImage) image).getType();
        if (type == BufferedImage.TYPE_3BYTE_BGR) {
          image = convertToIntImage((BufferedImage) image);
        }

        BufferedImage bi = (BufferedImage) image;
        // Every other type, 3BYTE_BGR included, is redrawn into a pooled TYPE_INT_ARGB copy. An
        // INT_ARGB input is coerced in place and returned itself.
        if (bi.getType() != BufferedImage.TYPE_INT_ARGB) {
          bi = convertToIntImage(bi);
        }

        ImageUtilities.coerceImage(bi);

        return bi;
      }
    }

    // --------------------------------------------------------------------------------------------
    // Warn about Apple's CImage.
    // --------------------------------------------------------------------------------------------
    int w = -1, h = -1;
    // This only warns with a stack dump; the conversion still goes ahead.
    if (image.getClass().getName().indexOf("apple.awt.CImage") != -1) {
      System.err.println("ImageUtilities was passed an apple.awt.CImage.  This usually causes a fatal system error.");
      ErrorManager.println(new Exception("Dump Stack"));
    }

    // --------------------------------------------------------------------------------------------
    // Try the fast creation method
    // --------------------------------------------------------------------------------------------
    try {
      // Any failure of this path is ignored, and the media tracker path runs instead.
      BufferedImage bi = ImageLoader.createImage(image);

      coerceImage(bi);

      return bi;
    } catch (Throwable x) {
    }

    // --------------------------------------------------------------------------------------------
    // At this point we will actually have to try to create a BufferedImage...
    // --------------------------------------------------------------------------------------------
    synchronized (mediaTracker) {

      // One shared tracker serves all callers, so the lock stops one caller from waiting on or
      // removing another's image. All callers use id 0.
      mediaTracker.addImage(image, 0);
      try {
        mediaTracker.waitForAll();
      } catch (InterruptedException ie) {
        System.err.println(ie);
        System.err.println(("Cause: " + ie.getCause()));
        System.err.println(("Message: " + ie.getMessage()));
        ie.printStackTrace();
      } finally {
        // The image is removed even after an interrupt, so the tracker does not keep it.
        mediaTracker.removeImage(image);
      }

      w = image.getWidth(null);
      h = image.getHeight(null);
      BufferedImage bi = checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
      Graphics2D g = bi.createGraphics();
      // The image is drawn at the size reported after loading.
      g.drawImage(image, 0, 0, w, h, null);
      g.dispose();

      coerceImage(bi);

      return bi;
    }

  }

  static FileView fileView = null;
  static FileSystemView fileSystemView = null;

  private static FileView getFileView() {

    // Off the Mac this only prints a warning and a stack trace, then still builds the view.
    if (!OSTricks.usingMac) {
      System.err.println("Calling ImageUtilities.getFileView from unneeded system.");
      Thread.dumpStack();
    }

    if (fileView == null) {

      // Try to get the FileView from a FileChooserUI of the current look and
      // feel; fall back to a JFileChooser's FileView below.

      try {

        // Create a skeleton FileChooserUI.
        String uiName = (String) UIManager.getDefaults().get("FileChooserUI");
        Class uiClass = Class.forName(uiName);

        try {
          Constructor uiConstructor = uiClass.getConstructor();
          FileChooserUI ui = (FileChooserUI) uiConstructor.newInstance();
          // A UI built without a chooser may not yield a view. The attempt below, with a real
          // JFileChooser, replaces the result whenever it succeeds.
          fileView = ui.getFileView(null);
        } catch (Throwable x) {
        }

        try {
          if (OSTricks.getOS() == 11) {
            if (Debugger.isDebugging())
              Thread.dumpStack();
          }
          JFileChooser chooser = new JFileChooser(new MaskedFileSystemView());
          // The constructor is looked up by the chooser's exact class.
          Constructor uiConstructor = uiClass.getConstructor(chooser.getClass());
          FileChooserUI ui = (FileChooserUI) uiConstructor.newInstance(chooser);
          fileView = ui.getFileView(null);
        } catch (Throwable x) {
        }

      } catch (ClassCastException x) {
        System.err.println(("UIManager.getDefaults().get(\"FileChooserUI\").getClass().getName()=" +
            UIManager.getDefaults().get("FileChooserUI").getClass().getName()));
      } catch (NullPointerException x) {
        System.err.println(("(UIManager.getDefaults().get(\"FilerChooserUI\")==null) => " +
            (UIManager.getDefaults().get("FileChooserUI") == null)));
      } catch (Throwable x) {
        ErrorManager.println(x);
      }

      // As a last resort, the chooser's own FileView is used.
      if (fileView == null) {
        if (OSTricks.getOS() == 11) {
          if (Debugger.isDebugging())
            Thread.dumpStack();
        }
        JFileChooser chooser = new JFileChooser(new MaskedFileSystemView());
        fileView = chooser.getFileView();
      }

    }

    // Cached after the first call, which later calls reuse.
    return fileView;
  }

  private static FileSystemView getFileSystemView() {
    if (fileSystemView == null) {
      fileSystemView = FileSystemView.getFileSystemView();
    }
    return fileSystemView;
  }

  public static BufferedImage getFileIconImage(File file) {
    if (file == null) return null;
    // A missing or unreadable file gives null before any platform call.
    if (!file.exists() || !file.canRead()) return null;

    // Use native linux methods to get icon if possible.
    if (OSTricks.usingLinux) {
      try {
        String iconPath = LinuxJNI.getIconPathForFile(file.getAbsolutePath());
        if (iconPath != null && iconPath.length() > 0) {
          File f = new File(iconPath);
          String ext = MiscIO.getSuffix(f.getName(), true);
          // SVG icons are rasterised at 64x64. If that fails, the icon path is handed to the
          // regular readers.
          if (ext.equals("svg")) {
            try {
              SVGRasterizer rasterizer = new SVGRasterizer(f);
              BufferedImage bi = rasterizer.getImage(64, 64);
              if (bi != null) return bi;
            } catch (Exception x) {
            }
          }
          BufferedImage image = ImageUtilities.createBufferedImage(f);
          if (image != null) return image;
        }
      } catch (Exception x) {
        // Linux failures are logged, and the later fallbacks still run.
        ErrorManager.println(x);
      }
    }

    // Use ShellFolder on Windows.
    if (OSTricks.usingWindows) {

      // Use native API.
      try {
        BufferedImage bi = WinJNI.getIcon(file);
        if (bi != null)
          return bi;
      } catch (Exception x) {
      }

      // Use reflection to load Sun's ShellFolder class.
      try {
        // ShellFolder is reached by reflection here, as a second route after the native WinJNI
        // call.
        Class shellFolderClass = Class.forName("sun.awt.shell.ShellFolder");
        Method method = shellFolderClass.getMethod("getShellFolder",
            new Class[]{File.class});
        Object obj = method.invoke(null, new Object[]{file});

        Method iconMethod = shellFolderClass.getMethod("getIcon", new Class[]{boolean.class});
        Image iconImage = (Image) iconMethod.invoke(obj, new Object[]{Boolean.TRUE});
        if (iconImage != null) {
          if (iconImage instanceof BufferedImage) {
            BufferedImage bi = (BufferedImage) iconImage;
            // Scaling to the icon's own size with proportional set gives a ratio of 1.0, so
            // createScaledImage hands back the same instance. The copy then gives the caller its
            // own image rather than the shell's.
            BufferedImage bi2 = ImageUtilities.createScaledImage(bi, bi.getWidth(), bi.getHeight(), true, false);
            if (bi2 == bi) {
              return ImageUtilities.copy(bi);
            } else {
              return bi2;
            }
          } else {
            return ImageUtilities.createBufferedImage(iconImage);
          }
        }
      } catch (Exception x) {
      }

    }

    // Attempt to use OS X icon API.
    else if (OSTricks.usingMac) {
      // MacMiscIO is loaded by name. If it is absent or fails, the Swing fallback below runs.
      try {
        Class macClass = Class.forName("com.t4l.mac.MacMiscIO");
        Method method = macClass.getMethod("getFileIconImage",
            new Class[]{File.class});
        Image image = (Image) method.invoke(null, new Object[]{file});
        if (image != null) {
          return ImageUtilities.createBufferedImage(image);
        }
      } catch (Exception x) {
      }
    }

    // Fall back to the Swing icon.
    Icon icon = null;
    try {
      // On the Mac the icon comes from a FileView; elsewhere it comes from
      // FileSystemView.getSystemIcon.
      if (OSTricks.usingMac) {
        icon = getFileView().getIcon(file);
      } else {
        icon = getFileSystemView().getSystemIcon(file);
      }
    } catch (Exception x) {
    }

    if (icon == null)
      return null;

    int w = icon.getIconWidth();
    int h = icon.getIconHeight();
    // The icon is painted into a cleared pooled image at the icon's own size.
    BufferedImage bi = checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g = bi.createGraphics();
    icon.paintIcon(null, g, 0, 0);
    g.dispose();
    return bi;
  }

  public static ImageIcon getIcon(Image i) {
    return new ImageIcon(ImageUtilities.createBufferedImage(i));
  }

  /**
   * Expensive, uses getPreviewImage() first, then the EXIF thumbnail, then the
   * image itself.
   */
  public static ImageIcon getPreviewIcon(File file) {

    // Sources are tried in this order, and each later one costs more.
    BufferedImage b = getPreviewImage(file);
    if (b != null) {
      return new ImageIcon(b);
    }
    b = ExifThumbnailReader.getThumbnail(file);
    if (b != null) {
      return new ImageIcon(b);
    }

    if (accepts(file)) {
      Image image = createImage(file);
      if (image != null) {
        return new ImageIcon(image);
      }
    }

    return null;
  }

  public static File getPreviewFile(File file) {

    try {
      return getPreviewFile(file.toURI().toURL());
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Extracts a "preview.jpg" or "preview.png" entry from the archive at the
   * given URL into a temporary file.
   *
   * @param url the archive
   */
  public static File getPreviewFile(URL url) {

    ZipInputStream in = null;
    FileOutputStream out = null;

    try {

      in = new ZipInputStream(new XMLZipInputStream(url.openStream()));
      ZipEntry e = in.getNextEntry();
      File file = null;

      // Only the first few entries are searched.
      int ctr = 0;
      // The loop stops after ten advances, so at most eleven entries are examined.
      while (e != null && !e.getName().equals("preview.jpg") && !e.getName().equals("preview.png") && ctr < 10) {
        in.closeEntry();
        e = in.getNextEntry();
        ctr++;
      }

      if (e == null) {
        return null;
      }

      if (e.getName().equals("preview.jpg")) {
        file = FileManager.createTempFile(null, "preview", "jpg", true);
      } else {
        file = FileManager.createTempFile(null, "preview", "png", true);
      }
      file.createNewFile();
      out = new FileOutputStream(file);
      byte[] buffer = new byte[4096];
      int bytesRead = 1;

      // ZipInputStream.available returns 1 until the current entry's data is exhausted and 0
      // after, so this copies exactly the one entry.
      while (in.available() == 1 && bytesRead != -1) {
        bytesRead = in.read(buffer, 0, buffer.length);
        if (bytesRead != -1)
          out.write(buffer, 0, bytesRead);
      }

      return file;

    } catch (IOException x) {
    } finally {
      // in or out may still be null here. The catch swallows that and any failure to close.
      try {
        in.close();
      } catch (Exception x) {
      }
      try {
        out.close();
      } catch (Exception x) {
      }
    }

    return null;
  }

  /**
   * Gets the small preview image from the given file.
   *
   * @param file
   * @return the preview image, or null
   */
  public static BufferedImage getPreviewImage(File file) {

    // For files that aren't readable images, look for an embedded preview.
    if (!ImageUtilities.accepts(file)) {
      // Only files not readable as images are searched for an embedded preview.png.
      BufferedImage bi = ImageUtilities.getEntryImage(file, "preview.png");
      if (bi != null) {
        return bi;
      }
    }

    try {

      BufferedImage jpegThumb = ExifThumbnailReader.getThumbnail(file);
      if (jpegThumb != null)
        return jpegThumb;

      // Generate based on visualized document if all else fails.
      FileInputStream in = new FileInputStream(file);
      // The document is rendered at the chooser preview size. Any exception in this block is
      // swallowed, and the method moves on.
      Image image;
      try {
        VisualDocumentRenderer vdr = new VisualDocumentRenderer(in, null);
        image = vdr.createImage(JFileChooserImagePreview.width, JFileChooserImagePreview.height);
      } finally {
        in.close();
      }
      if (image != null)
        return ImageUtilities.createBufferedImage(image);

    } catch (Exception x) {
    }

    // Files not readable as images give null rather than an exception.
    if (!ImageUtilities.accepts(file)) {
      return null;
    }

    // As a last resort, the full file is decoded.
    return ImageUtilities.createBufferedImage(file);
  }

  /**
   * Gets the small preview image.
   *
   * @param url
   * @return the preview image, or null
   */
  public static BufferedImage getPreviewImage(URL url) {
    // Unlike the File overload, the embedded preview is tried for every URL, image or not.
    BufferedImage bi = ImageUtilities.getEntryImage(url, "preview.png");
    if (bi != null)
      return bi;

    if (!ImageUtilities.accepts(url)) {
      return null;
    }

    return ImageUtilities.createBufferedImage(url);
  }

  /**
   * Gets the large preview image.
   *
   * @param file
   * @return the preview image, or null
   */
  public static BufferedImage getLargePreviewImage(File file) {
    try {
      return getLargePreviewImage(file.toURI().toURL());
    } catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * Gets the large preview image.
   *
   * @param url
   * @return the preview image, or null
   */
  public static BufferedImage getLargePreviewImage(URL url) {

    BufferedImage bi = ImageUtilities.getEntryImage(url, "large_preview.png");
    if (bi != null) {
      return bi;
    }

    if (!ImageUtilities.accepts(url)) {
      return null;
    }

    return ImageUtilities.createBufferedImage(url);
  }

  public static BufferedImage getEntryImage(URL url, String key) {

    ZipInputStream in = null;
    try {

      in = new ZipInputStream(new XMLZipInputStream(url.openStream()));
      ZipEntry e = in.getNextEntry();

      // Only the first few entries are searched.
      int ctr = 0;
      while (e != null && !e.getName().equals(key) && ctr < 10) {
        in.closeEntry();
        e = in.getNextEntry();
        ctr++;
      }
      // The loop stops with ctr at 10 after ten advances. That entry is dropped even if its name
      // matches, so only the first ten entries can supply the image.
      if (ctr >= 10) {
        e = null;
      }

      if (e != null) {
        String type = MiscIO.getSuffix(e.getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead = 1;

        while (in.available() == 1 && bytesRead != -1) {
          bytesRead = in.read(buffer, 0, buffer.length);
          if (bytesRead != -1)
            out.write(buffer, 0, bytesRead);
        }
        out.close();
        in.close();
        // The entry name's suffix selects the toolkits for decoding.
        return ImageUtilities.createBufferedImage(out.toByteArray(), type);
      } else {
        in.close();
      }

    } catch (IOException x) {
    } finally {
      try {
        in.close();
      } catch (Exception x) {
      }
    }

    // A missing entry or an IO failure gives null.
    return null;
  }

  public static BufferedImage getEntryImage(File file, String key) {
    ZipFile zip = null;
    try {
      zip = new ZipFile(file);
      // ZipFile finds the entry by name directly, so its position in the archive is not limited.
      ZipEntry ze = zip.getEntry(key);
      if (ze != null) {
        String type = MiscIO.getSuffix(ze.getName());
        InputStream in = zip.getInputStream(ze);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        out.close();
        in.close();
        return ImageUtilities.createBufferedImage(out.toByteArray(), type);
      } else {
        return null;
      }
    } catch (Exception x) {
      // Any failure, including a file that is not a zip, gives null.
      return null;
    } finally {
      // The zip is closed on every path; a leaked descriptor, once closed by the cleaner, would
      // drop this process's lock on the file.
      try {
        zip.close();
      } catch (Exception x) {
      }
    }
  }

  /**
   * checkoutAnyImage scans and removes table entries while holding this lock.
   */
  static Object synchlock = new Object();

  static ImageFactory imageFactory = new ImageFactory();

  public static BufferedImage checkoutImage(int w, int h) {
    BufferedImage bi = imageFactory.checkoutImage(w, h);
    // The checkout flag is set only while image output debugging is on, and only on
    // CoercedBufferedImage instances.
    if (Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK)) {
      if (bi instanceof CoercedBufferedImage) {
        ((CoercedBufferedImage) bi).setImageIsFromCheckOut(true);
      }
    }
    return bi;
  }

  public static BufferedImage checkoutImage(int w, int h, int type) {
    BufferedImage bi = imageFactory.checkoutImage(w, h, type, false);
    if (Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK)) {
      if (bi instanceof CoercedBufferedImage) {
        ((CoercedBufferedImage) bi).setImageIsFromCheckOut(true);
      }
    }
    return bi;
  }

  public static BufferedImage checkoutAnyImage(int w, int h, int type, boolean clear) {
    // The default tolerance is 200 pixels per side.
    BufferedImage bi = checkoutAnyImage(w, h, type, clear, 200);
    if (Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK)) {
      if (bi instanceof CoercedBufferedImage) {
        ((CoercedBufferedImage) bi).setImageIsFromCheckOut(true);
      }
    }
    return bi;
  }

  public static BufferedImage checkoutAnyImage(int w, int h, int type, boolean clear, int tolerance) {

    ImageKey min = null;
    int minValue = -1;
    BufferedImage bi = null;

    Iterator keyIterator = imageFactory.imageTable.keySet().iterator();
    synchronized (synchlock) {

      // Look through hash entries to find a suitable fit.
      while (keyIterator.hasNext()) {

        ImageKey key = (ImageKey) keyIterator.next();

        // A candidate must be at least as large as the request, and no more than tolerance larger,
        // on each side, with the same type. With 100x80 and tolerance 200, widths 100 to 300 and
        // heights 80 to 280 qualify.
        if (w <= key.width && key.width <= (w + tolerance) &&
            h <= key.height && key.height <= (h + tolerance) &&
            key.type == type) {

          // Find the minimal score.
          int v = (key.width - w) + (key.height - h);
          // The score is the surplus width plus the surplus height. 120x90 scores 30 and 110x110
          // scores 40, so 120x90 wins. Only a strictly lower score replaces the best, so ties go
          // to the key met first in the table's iteration order.
          if (min == null || v < minValue) {
            min = key;
            minValue = v;
          }

        }
      }

      // If we found a match, attempt to set bi to it.
      if (min != null) {

        // The whole entry leaves the table. It holds either one image or a Vector of images
        // sharing the key, and only the first image of a Vector is taken here.
        Object obj = imageFactory.imageTable.remove(min);

        if (obj instanceof BufferedImage) {
          bi = (BufferedImage) obj;
        } else {
          Vector v = (Vector) obj;
          if (v.size() > 0) {
            bi = (BufferedImage) v.remove(0);
          }
        }

        if (bi != null) {
          // A reused image still holds its previous pixels. The Clear composite sets every pixel
          // to zero, which is transparent black.
          if (clear) {
            Graphics2D g = bi.createGraphics();
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            g.dispose();
          }
          // Returning inside the lock means a hit never reaches the miss bookkeeping below.
          return bi;
        }
      }

    }

    if (imageOutput) {
      if (checkoutTraces == null) {
        checkoutTraces = new Hashtable();
      }

      System.out.println(("\t...checkoutAnyImage called for " + w + "x" + h + " type=" + type + " tolerance=" + tolerance));

      // Count how often each stack trace misses the cache.
      String s = ErrorManager.getStackTrace();
      Integer traceCount = (Integer) checkoutTraces.get(s);

      // Counts run from 1 to 20 per distinct stack trace. The 21st miss from the same trace prints
      // it and drops the count, so the cycle starts again.
      if (traceCount != null && traceCount.intValue() >= 20) {
        System.err.println(("This stack trace has occurred 20 times now:\n" + s));
        checkoutTraces.remove(s);
      } else {
        int count = 0;
        if (traceCount != null) {
          count = traceCount.intValue();
        }
        checkoutTraces.put(s, new Integer(count + 1));
      }

    }

    // Otherwise, create a new image.
    bi = createBufferedImage(w, h, type, true);
    return bi;
  }

  private static boolean imageOutput = false;
  private static Hashtable checkoutTraces;

  static {
    Debugger.addStaticChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // imageOutput starts false and follows the debugger's image output mask whenever the
        // debugger reports a change.
        imageOutput = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);
      }
    });
    // The hint fields are declared further down without initializers, so the values assigned here
    // are kept.
    qualityHints = getRenderingHints(true);
    previewHints = getRenderingHints(false);
  }

  public static BufferedImage createBufferedImage(int width, int height, int type, boolean alphaPremultiply) {

    if (type == BufferedImage.TYPE_INT_ARGB && alphaPremultiply == true) {

      // INT_ARGB premultiplied images are built directly at full size.
      BufferedImage bi = new CoercedBufferedImage(width, height);
      return bi;

    } else if (alphaPremultiply == true) {

      // A 1x1 image of the requested type only supplies the colour model. The full-size raster is
      // then built from that model.
      BufferedImage bi = new BufferedImage(1, 1, type);
      ColorModel cm = bi.getColorModel();
      bi.flush();
      bi = new MutableBufferedImage(cm, cm.createCompatibleWritableRaster(width, height), true, new Hashtable());
      prepImageForTiger(bi, false);
      return bi;

    } else {

      BufferedImage bi = new MutableBufferedImage(width, height, type);
      prepImageForTiger(bi, false);
      return bi;
    }
  }

  public static BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
    return imageFactory.checkoutImage(w, h, type, clear);
  }

  /**
   * When <code>checkOS</code> is set and running on Tiger, rewrites the first
   * pixel of the image with its own value.
   */
  public static void prepImageForTiger(BufferedImage image, boolean checkOS) {

    // With checkOS false the method returns at once.
    if (!checkOS) {
      return;
    }

    // Return if not Tiger.
    if (!OSTricks.usingTiger) {
      return;
    }

    if (image == null) {
      return;
    }

    // The first pixel's own value is written back, so the pixel data is left unchanged.
    image.setRGB(0, 0, image.getRGB(0, 0));
  }

  /**
   * Checks in a buffered image (such as one obtained from
   * <code>checkoutImage(.)</code>) so it may be reused later by a subsequent
   * checkout.
   *
   * @param image The image to checkin for use in the future.
   */
  public static void checkinImage(BufferedImage image) {
    imageFactory.checkinImage(image);
  }

  static class ImageKey {
    int width;
    int height;
    int type;
    /**
     * Set at construction and advanced by equals; never used for hashing or equality.
     */
    long time;

    public String toString() {
      return "ImageKey[ width=" + width + " height=" + height + " type=" + type + " time=" + time + "]";
    }

    public ImageKey(int width, int height, int type) {
      this.width = width;
      this.height = height;
      this.type = type;
      time = System.currentTimeMillis();
    }

    public ImageKey(BufferedImage image) {
      width = image.getWidth();
      height = image.getHeight();
      type = image.getType();
      time = System.currentTimeMillis();
    }

    /**
     * Keys with the same area and type share a hash. For example, 4x6 and 6x4 of type 2 both give
     * 48. equals still tells them apart, so a collision only costs a bucket scan.
     */
    public int hashCode() {
      return width * height * type;
    }

    /**
     * Two keys match on width, height and type alone, and time plays no part. Hashtable lookups
     * call this method, so a lookup that finds a key also moves the stored key's time forward.
     */
    public boolean equals(Object obj) {
      if (!(obj instanceof ImageKey)) {
        return false;
      }
      ImageKey k = (ImageKey) obj;
      if (width == k.width && height == k.height && type == k.type) {
        // Both keys take the later of the two timestamps.
        long t = Math.max(time, k.time);
        time = t;
        k.time = t;
        return true;
      }
      return false;
    }
  }

  public static BufferedImage createScaledImage(BufferedImage bi, int width, int height,
      boolean proportional, boolean checkInOriginalImage) {
    int nw = width;
    int nh = height;
    int w = bi.getWidth();
    int h = bi.getHeight();

    // Both sides scale by the smaller ratio, so the result fits inside width by height. 400x300
    // into 100x100 gives ratios 0.25 and 0.333, so the result is 100x75. The int casts truncate.
    if (proportional) {
      double wratio = (nw * 1.0) / (w * 1.0);
      double hratio = (nh * 1.0) / (h * 1.0);
      double ratio = Math.min(wratio, hratio);
      nw = (int) (w * ratio);
      nh = (int) (h * ratio);
    }

    // When the size is unchanged, the original is returned itself and is not checked in, even if
    // checkInOriginalImage is true.
    if (nw == w && nh == h) {
      return bi;
    }

    // The result is a cleared, pooled TYPE_INT_ARGB image drawn with the quality hints, which use
    // bilinear interpolation.
    BufferedImage r = checkoutImage(nw, nh, BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g = r.createGraphics();
    g.setRenderingHints(ImageUtilities.qualityHints);
    g.drawImage(bi, 0, 0, r.getWidth(), r.getHeight(), null);
    g.dispose();

    // Optionally return the original image to the cache.
    if (checkInOriginalImage) {
      // After this the caller must stop using bi, since a later checkout can hand it out again.
      checkinImage(bi);
    }
    return r;
  }

  public static RenderingHints qualityHints;
  public static RenderingHints previewHints;

  public static RenderingHints getRenderingHints(boolean quality) {
    RenderingHints h = null;
    if (quality) {
      h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
      h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
      h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
      h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    } else {
      h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
      h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
      h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
      h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
      h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
      h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
      h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }
    return h;
  }

  /**
   * Reads the image dimensions directly with ImageIO.
   *
   * @param file  the file to read
   * @return the file's dimensions or null if unsupported/error
   */
  public static Dimension readImageDimensions(File file) {

    ImageInputStream iis = null;
    ImageReader reader = null;
    try {
      iis = new FileImageInputStream(file);
      Iterator it = ImageIO.getImageReaders(iis);
      // A file no registered ImageIO reader recognises gives null.
      if (!it.hasNext()) {
        return null;
      }
      reader = (ImageReader) it.next();
      // seekForwardOnly and ignoreMetadata are both true. Only the header of image 0 is read, not
      // its pixels.
      reader.setInput(iis, true, true);
      return new Dimension(reader.getWidth(0), reader.getHeight(0));
    } catch (Exception e) {
      if (Debugger.isDebugging()) {
        ErrorManager.println(e);
      }
      return null;
    } finally {
      // The reader and stream are released on every path. Errors while releasing are printed only
      // when debugging.
      try {
        if (reader != null) {
          reader.dispose();
        }
        if (iis != null) {
          iis.close();
        }
      } catch (Exception e) {
        if (Debugger.isDebugging()) {
          ErrorManager.println(e);
        }
      }
    }
  }

  static GraphicsConfiguration gc;
  protected static Hashtable compatibleImageTable;
  private static FilenameFilter imageFilenameFilter;
}
