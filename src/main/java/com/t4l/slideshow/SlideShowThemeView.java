package com.t4l.slideshow;

import com.t4l.SystemConfiguration;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.net.URLResource;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.xml.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * Represents a view of the SlideShowTheme for a specific page at a given size and caches
 * the results of the view using {@link MiscAWT#cache(BufferedImage)} and
 * {@link MiscAWT#uncache}.
 * The results of the caching are the items needed to render the theme at the
 * given size for the given page: overlay file, underlay file, and main image rectangle.<br>
 * <br> 
 * These images represent the static portion of the image.  The dynamic portion (i.e. the image)
 * is transformed to the given rectangle and drawn over the underlay image and under
 * the overlay image.<br>
 * <br>
 * The SlideShowTheme represented by this theme view is <code>slideShowTheme</code>.
 * The page being rendered is {@link #page} and the page type is {@link #pageType}.  The input and
 * output image widths and heights are found in {@link #inputImageWidth}, {@link #inputImageHeight},
 * {@link #outputImageWidth}, {@link #outputImageHeight}, respectively.
 */
public class SlideShowThemeView
{
  ///////////////////////////////////////////////////////////////////////////////
  // Constant Members - non transient once set internally
  ///////////////////////////////////////////////////////////////////////////////
  
  /**
   * The SlideShowTheme that this object represents
   */
  final SlideShowTheme slideShowTheme;
  
  /**
   * The page that is rendered
   */
  final String page;
  
  /**
   * The page type that is rendered
   */
  final int pageType;
  
  /**
   * The width of inputted images 
   */
  int inputImageWidth;
  
  /**
   * The height of inputted images 
   */
  int inputImageHeight;
  
  /**
   * The width of the outputted images 
   */
  final int outputImageWidth;

  /**
   * The height of the outputted images 
   */
  final int outputImageHeight;
  
  
  ///////////////////////////////////////////////////////////////////////////////
  // Basic Members - non transient
  ///////////////////////////////////////////////////////////////////////////////
  
  /**
   * Whether or not this theme view has been initialized
   */
  boolean initialized = false;
    
  ///////////////////////////////////////////////////////////////////////////////
  // Transient Members - and types
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * The work image that is rendered on for setting of caches
   */
  BufferedImage workImage;
  
  /**
   * The underlayImage is under the user provided image
   */
  BufferedImage underlayImage;
  
  /**
   * The overlayImage is over the user provided image
   */
  BufferedImage overlayImage;
  
  /**
   * The mainImageTransform is the transform for the user provided image
   */
  AffineTransform mainImageTransform;
  
  /**
   * The mainImageRectangle is the rectangle for the user provided image,
   * which is the transformed version of a rectangle representing
   * the original thumbnail image.
   */
  Rectangle2D mainImageRectangle;
    
  ///////////////////////////////////////////////////////////////////////////////
  // Previous Disposed Caching Objects
  ///////////////////////////////////////////////////////////////////////////////
  
  /**
   * The files to be used for the overlay image
   */
  File overlayImageFile = null;
  
  /**
   * The files to be used for the underlay image
   */
  File underlayImageFile = null;
  
  /**
   * Object used to lock the last uncached image
   */
  static Object lastUncachedImageLock = new Object();
  
  /**
   * The last disposed cached overlay image.
   * This is used if we are uncaching another view whose overlay
   * file lines up
   */
  static BufferedImage lastUncachedOverlayImage;
  
  /**
   * The last disposed cached underlay image.
   * This is used if we are uncaching another view whose underlay
   * file lines up
   */
  static BufferedImage lastUncachedUnderlayImage;
  
  /**
   * The last disposed cached overlay image file.  This is the file
   * associated with the {@link #lastUncachedOverlayImage}.
   * This is used if we are uncaching another view whose overlay
   * file lines up
   */
  static File lastUncachedOverlayImageFile;
  
  /**
   * The last disposed cached underlay image.  This is the file
   * associated with the {@link #lastUncachedUnderlayImage}.
   * This is used if we are uncaching another view whose underlay
   * file lines up
   */
  static File lastUncachedUnderlayImageFile;
  
  
  /**
   * Constructs a new SlideShowThemeView.
   * @param slideShowTheme the slide show theme
   * @param page the page to render
   * @param inputImageWidth the width of the inputted image
   * @param inputImageHeight the height of the inputted image  
   * @param pageType the page type for the positioning of the buttons
   * @param outputImageWidth the width of the outputted images
   * @param outputImageHeight the height of the outputted images
   */
  public SlideShowThemeView(SlideShowTheme slideShowTheme, String page, int inputImageWidth, int inputImageHeight, int outputImageWidth, int outputImageHeight, int pageType)
  {
    this.slideShowTheme = slideShowTheme;
    this.page = page;
    this.inputImageWidth = inputImageWidth;
    this.inputImageHeight = inputImageHeight;
    this.outputImageWidth = outputImageWidth;
    this.outputImageHeight = outputImageHeight;
    this.pageType = pageType;
  }
  
  
  /**
   * Caches the results of this theme view
   */
  protected synchronized void cache()
  {
    synchronized (SlideShowTheme.class)
    {
      try
      {
        // If we haven't been generated, no caching necessary
        if (overlayImage == null || underlayImage == null)
          return;
      
        // Cache the two generated images
        overlayImageFile = MiscAWT.cache(overlayImage);
        // The files must be written before dispose() drops the in-memory images.
        // saveToPreviousSessionCache() copies these files, so it has to run last.
        underlayImageFile = MiscAWT.cache(underlayImage);
        
        // Dispose generated images
        dispose();
        
        // Cache to previous session cache
        saveToPreviousSessionCache();
      }
      catch (Exception e)
      {
        // A failed cache clears initialized so the next getImageWithTheme() rebuilds the view.
        ErrorManager.println(e);
        initialized = false;
      }
    }
  }
  
  
  /**
   * Releases the uncached images of this theme view, keeping them as the
   * last uncached images
   */
  protected synchronized void recache()
  {
    synchronized (SlideShowTheme.class)
    {
      // dispose() leaves the images in the static last-uncached slot instead of checking them in.
      // A following uncache() of this or another view with the same files then reuses them without
      // reading the files again.
      dispose();
    }
  }

  
  
  /**
   * Uncaches the cached results of this theme view
   */
  protected synchronized void uncache()
  {
    synchronized (SlideShowTheme.class)
    {
      try
      {
        // If we don't have to load, no further loading necessary
        if (overlayImage != null && underlayImage != null)
          return;
        
        // If we are the same as the last guy we uncached, just leverage the uncached results
        // from them
        if (overlayImageFile.equals(lastUncachedOverlayImageFile) &&
            underlayImageFile.equals(lastUncachedUnderlayImageFile) &&
            lastUncachedOverlayImage != null && lastUncachedUnderlayImage != null)
        {
          // These images are now shared with the static slot and with any other view whose files
          // match. No view owns them alone; they are checked in only when replaced in
          // updateLastUncachedImage().
          overlayImage = lastUncachedOverlayImage;
          underlayImage = lastUncachedUnderlayImage; 
        }
        // Otherwise we will have to load
        else
        {
          // Load the underlay and overlay images
          BufferedImage loadedOverlay = ImageUtilities.checkoutImage(outputImageWidth, outputImageHeight);
          BufferedImage loadedUnderlay = ImageUtilities.checkoutImage(outputImageWidth, outputImageHeight);
          // Both files must already be set, either by cache() or by one of the loaders.
          try
          {
            MiscAWT.uncache(loadedOverlay, overlayImageFile, null);
            MiscAWT.uncache(loadedUnderlay, underlayImageFile, null);
          }
          catch (Exception e)
          {
            ImageUtilities.checkinImage(loadedOverlay);
            ImageUtilities.checkinImage(loadedUnderlay);
            throw e;
          }
          overlayImage = loadedOverlay;
          underlayImage = loadedUnderlay;
          
          // Update our cached last know generated images
          updateLastUncachedImage(overlayImage, underlayImage, overlayImageFile, underlayImageFile);
        }
      }
      catch (Exception e)
      {
        ErrorManager.println(e);
        // As in cache(), a failure clears initialized so the next request starts over.
        initialized = false;
      }
    }
  }
  
  /**
   * Updates the last uncached images for the given files unless they are already up to date
   * @param overlay the overlay image
   * @param underlay the underlay image
   * @param overlayFile the overlay image file
   * @param underlayFile the underlay image file
   */
  protected static void updateLastUncachedImage(BufferedImage overlay, BufferedImage underlay, File overlayFile, File underlayFile)
  {
    // Images are compared by identity, so the pair already held in the static slot is never
    // checked in while still referenced there. The previous image is checked in only once a
    // different object replaces it. overlayFile and underlayFile must not be null, as equals() is
    // called on them.
    synchronized(SlideShowTheme.class)
    {
      // Do all of our members match?
      if (overlay == lastUncachedOverlayImage &&
          underlay == lastUncachedUnderlayImage &&
          overlayFile.equals(lastUncachedOverlayImageFile) &&
          underlayFile.equals(lastUncachedUnderlayImageFile))
      {
        if (Debugger.isDebugging())
          System.out.println("SSTV: last cached up to date");
        return;
      }
      
      if (Debugger.isDebugging())
        System.out.println("SSTV: changed cached");
      
      // If we changed objects, check-in the old objects, as will be replaced
      if (overlay != lastUncachedOverlayImage)
      {
        ImageUtilities.checkinImage(lastUncachedOverlayImage);
        lastUncachedOverlayImage = overlay;
      }
      
      // If we changed objects, check-in the old objects, as will be replaced
      if (underlay != lastUncachedUnderlayImage)
      {
        ImageUtilities.checkinImage(lastUncachedUnderlayImage);
        lastUncachedUnderlayImage = underlay;
      }
      
      lastUncachedOverlayImageFile = overlayFile;
      lastUncachedUnderlayImageFile = underlayFile;
    }
  }
      
  /**
   * Disposes of the image resources currently held by this view.
   * They can be reloaded by calling {@link #uncache()}
   */
  protected synchronized void dispose()
  {
    synchronized(SlideShowTheme.class)
    {
      // Keep the images as the last uncached ones and release our references
      updateLastUncachedImage(overlayImage, underlayImage, overlayImageFile, underlayImageFile);
      // workImage is dropped here, not checked in. After generate() it is the same object as
      // overlayImage, which updateLastUncachedImage() has just taken over.
      workImage = null;
      overlayImage = null;
      underlayImage = null;
    }
  }
  
  /**
   * Initializes the view of this slide show theme.  Upon exit of this method 
   * {@link #getImageWithTheme(VisualCanvas)} should be ready for use.
   * The view is loaded from the document, else from the previous session cache,
   * else generated.
   */
  protected synchronized void initializeView() throws Exception
  {
    // If we're initialized, no further work is necessary
    if (initialized) return;
    // Set before loading so nested calls return at once. Every failure path below sets it back to
    // false so a later call tries again.
    initialized = true;
    
    // Ensure that only one at a time
    synchronized(SlideShowTheme.class)
    {
      try
      {
        // Try to load from the document
        if (loadFromDocument()) return;
        // Try to load from the previous session cache
        if (loadFromPreviousSessionCache()) return;
        
        // If we are here, we will be required to regenerate all images
        generate();
      }
      // If there is an error, log it and throw the result
      catch (Exception e)
      {
        initialized = false;
        ErrorManager.println(e);
        throw e;
      }  
    }
  }
  
  /**
   * Returns a prefix used for caching-type operations for this theme view
   * @return a name based on the theme source, page and page type
   */
  private String getCachingPrefix()
  {
    CRC32 crc = new CRC32();   
    // CRC32 of the lower-cased theme source, encoded with the platform default charset; getValue()
    // ranges from 0 to 4294967295 and is never negative. For a CRC of 305419896, page "index" and
    // page type 2, the prefix is "themeview-305419896-index-2-".
    crc.update(slideShowTheme.themeReader.getThemeSource().toString().toLowerCase().getBytes());
    String prefix = "themeview-" + crc.getValue() + "-" + page + "-" + pageType + "-";
    return prefix;
  }
  
 

  protected boolean loadFromDocument()
  {
    try
    {
      // Get the prefix
      String prefix = getCachingPrefix();
      
      // Load the transient information from the document
      VisualCanvasGroup document = slideShowTheme.themeReader.getMasterGroup();
      // Every field is assigned even when the check below fails; the next loader or generate()
      // then overwrites them.
      underlayImageFile = loadImageFromDocument(prefix + "underlay", document);
      overlayImageFile = loadImageFromDocument(prefix + "overlay", document);
      mainImageRectangle = (Rectangle2D)document.getValue(prefix + "mainImageRectangle");
      mainImageTransform = (AffineTransform)document.getValue(prefix + "mainImageTransform");
      
      // Get the stored image dimensions
      Integer storedInputImageHeight = (Integer)document.getValue(prefix + "inputImageHeight");
      Integer storedInputImageWidth = (Integer)document.getValue(prefix + "inputImageWidth");
      Integer storedOutputImageHeight = (Integer)document.getValue(prefix + "outputImageHeight");
      Integer storedOutputImageWidth = (Integer)document.getValue(prefix + "outputImageWidth");
      
      // If any of the transients are not ok, stop
      if (storedInputImageHeight == null || storedInputImageHeight.intValue() != inputImageHeight ||
          storedInputImageWidth == null || storedInputImageWidth.intValue() != inputImageWidth ||
          storedOutputImageHeight == null || storedOutputImageHeight.intValue() != outputImageHeight ||
          storedOutputImageWidth == null || storedOutputImageWidth.intValue() != outputImageWidth ||
          underlayImageFile == null || !underlayImageFile.exists() ||
          overlayImageFile == null || !overlayImageFile.exists() ||
          mainImageRectangle == null ||
          mainImageTransform == null)
        return false;
    
      
      // We're set and ready to go!
      return true;
    }
    // If we had problems reading from the document, we can't load the stuffs from here
    catch (Exception e)
    {
      // A failed lookup or cast counts as a miss, so initializeView() falls through to the next
      // source.
      ErrorManager.println(e);
      return false;
    }
  }

  /**
   * Writes the same keys that loadFromDocument() reads, and the two must stay in step. Image files
   * are stored by URL, so a later load needs them to still exist at that path.
   */
  protected void saveToDocument() throws Exception
  {
    // Get the prefix
    String prefix = getCachingPrefix();
    
    // Store the transient information in the file 
    VisualCanvasGroup document = slideShowTheme.themeReader.getMasterGroup();
    saveImageToDocument(prefix + "underlay", underlayImageFile, document);
    saveImageToDocument(prefix + "overlay", overlayImageFile, document);
    document.setValue(prefix + "mainImageRectangle", mainImageRectangle);
    document.setValue(prefix + "mainImageTransform", mainImageTransform);
    document.setValue(prefix + "inputImageHeight", new Integer(inputImageHeight));
    document.setValue(prefix + "inputImageWidth", new Integer(inputImageWidth));
    document.setValue(prefix + "outputImageHeight", new Integer(outputImageHeight));
    document.setValue(prefix + "outputImageWidth", new Integer(outputImageWidth));
  }
  
  /**
   * Loads the view from the preferences saved in a previous session
   * @return true if the saved view matches this view and the document checksum
   */
  protected boolean loadFromPreviousSessionCache()
  {
    try
    {
      // Get the prefix
      String prefix = getCachingPrefix();
      // Keys here end in "overlay.img" and "underlay.img", unlike the document keys, and must
      // match saveToPreviousSessionCache().
      overlayImageFile = PreferenceManager.protectedManager.getFile(prefix + "overlay.img", null);
      underlayImageFile = PreferenceManager.protectedManager.getFile(prefix + "underlay.img", null);
      mainImageRectangle = PreferenceManager.protectedManager.getRectangle2D(prefix + "mainImageRectangle", null);
      String mainImageTransformString = PreferenceManager.protectedManager.getString(prefix + "mainImageTransform", null);
      if (mainImageTransformString != null)
      {
        // saveToPreviousSessionCache() stores the six values in getMatrix() order (m00, m10, m01,
        // m11, m02, m12), which is the order this constructor reads them.
        float mat[] = (float[])XMLUtils.decodeNumberArray(mainImageTransformString);
        mainImageTransform = new AffineTransform(mat);
      }
      else
        mainImageTransform = null;
      
      // Get the stored image dimensions
      int storedInputImageHeight = PreferenceManager.protectedManager.getInt(prefix + "inputImageHeight", -1);
      // With -1 as the default, a missing entry never matches a non-negative dimension.
      int storedInputImageWidth = PreferenceManager.protectedManager.getInt(prefix + "inputImageWidth", -1);
      int storedOutputImageHeight = PreferenceManager.protectedManager.getInt(prefix + "outputImageHeight", -1);
      int storedOutputImageWidth = PreferenceManager.protectedManager.getInt(prefix + "outputImageWidth", -1);
      
      // If any of the transients are not ok, stop
      if (storedInputImageHeight != inputImageHeight || storedInputImageWidth != inputImageWidth ||
          storedOutputImageHeight != outputImageHeight || storedOutputImageWidth != outputImageWidth ||
          underlayImageFile == null || !underlayImageFile.exists() || !underlayImageFile.canRead() ||
          overlayImageFile == null || !overlayImageFile.exists() || !overlayImageFile.canRead() ||
          mainImageRectangle == null ||
          mainImageTransform == null)
        return false;
      
      // Ensure the checksum matches 
      Long cachedChecksum = (Long)slideShowTheme.themeReader.getMasterGroup().getTransientValue("checksum");
      // The stored crc ties the entry to the document's checksum. A missing document checksum or a
      // different one rejects the entry, and a missing stored crc reads as 0.
      long foundCheckSum = PreferenceManager.protectedManager.getLong(prefix + "crc", 0);
      if (cachedChecksum == null || cachedChecksum.longValue() != foundCheckSum)
        return false;
    
      // We're set and ready to go!
      return true;
    }
    // If we had problems reading from the cache, we can't load the stuffs
    catch (Exception e)
    {
      ErrorManager.println(e);
      return false;
    }
  }

  protected void saveToPreviousSessionCache()
  {
    try
    {
      // Get the prefix
      String prefix = getCachingPrefix();
      int uniqueID = 0;
      File cachedOverlayFile, cachedUnderlayFile;
      do
      {
        // Math.abs(Integer.MIN_VALUE) stays -2147483648, giving a name like
        // overlay-2147483648.img, which is still usable. The loop repeats until neither name
        // exists, so the overlay and underlay files always share one ID.
        uniqueID = Math.abs(new Random().nextInt());
        cachedOverlayFile = new File(SystemConfiguration.getTempDirectoryPath(), "overlay" + uniqueID + ".img");
        cachedUnderlayFile = new File(SystemConfiguration.getTempDirectoryPath(), "underlay" + uniqueID + ".img");
      } while (cachedOverlayFile.exists() || cachedUnderlayFile.exists());
      
      // The files written by cache() are copied, so the preference entries point at files of their
      // own.
      MiscIO.copyFile(overlayImageFile, cachedOverlayFile);
      MiscIO.copyFile(underlayImageFile, cachedUnderlayFile);
      
      // Store the transient information in the preferences
      PreferenceManager.protectedManager.setFile(prefix + "overlay.img", cachedOverlayFile);
      PreferenceManager.protectedManager.setFile(prefix + "underlay.img", cachedUnderlayFile);
      PreferenceManager.protectedManager.setRectangle2D(prefix + "mainImageRectangle", mainImageRectangle);
      double mat[] = new double[6];
      mainImageTransform.getMatrix(mat);
      PreferenceManager.protectedManager.setString(prefix + "mainImageTransform", XMLUtils.encodeNumberArray(mat, false));
      PreferenceManager.protectedManager.setInt(prefix + "inputImageHeight", inputImageHeight);
      PreferenceManager.protectedManager.setInt(prefix + "inputImageWidth", inputImageWidth);
      PreferenceManager.protectedManager.setInt(prefix + "outputImageHeight", outputImageHeight);
      PreferenceManager.protectedManager.setInt(prefix + "outputImageWidth", outputImageWidth);
      // Without a document checksum no crc is written here, and loadFromPreviousSessionCache()
      // rejects any entry while the document has no checksum.
      Long checkSum = (Long)slideShowTheme.themeReader.getMasterGroup().getTransientValue("checksum");
      if (checkSum != null)
        PreferenceManager.protectedManager.setLong(prefix + "crc", checkSum.longValue());
    }
    // If we had problems writing to the cache, just log them
    catch (Exception e)
    {
      ErrorManager.println(e);
    }
  }
  
  /**
   * Generates the underlay and overlay images and the main image rectangle
   * by painting the theme page around a dummy image, then caches them
   */
  protected void generate()
  {
    System.out.println("generating");
    // Checkout
    workImage = ImageUtilities.checkoutImage(outputImageWidth, outputImageHeight);
    // underlayImage collects everything painted before the main image, and workImage receives the
    // rest of the page paint.
    underlayImage = ImageUtilities.checkoutImage(outputImageWidth, outputImageHeight);
    
    // Initialize a work image
    final BufferedImage dummyImage = ImageUtilities.checkoutImage(inputImageWidth, inputImageHeight);

    // Initialize to dummy with correct dimensions
    final VisualImage dummyVisualImage = new GeneratorImage(this, dummyImage);
    
    // Get the actual dimensions
    inputImageWidth = dummyVisualImage.getWidth();
    // The sizes reported by the VisualImage replace the constructor values, so the cache keys and
    // mainImageRectangle use these.
    inputImageHeight = dummyVisualImage.getHeight();
    
    
    // Calculate theme
    MiscAWT.runInEventDispatchThread(true, new Runnable()
    {
      public void run()
      {
        // Initialize members
        VisualCanvas themedCanvas = slideShowTheme.themeReader.getPageCanvas(dummyVisualImage, page, "Dummy");
        SlideShowTheme.removeButtons(themedCanvas, pageType);
  
        // While painting, GeneratorImage.paintMember() copies everything painted so far into
        // underlayImage and clears workImage. After this call, workImage therefore holds only what
        // the theme draws over the main image. If paintMember() runs more than once, the last call
        // sets the transform, and the underlay holds everything painted before it.
        themedCanvas.paint(workImage);
      }
    });
    
    // The overlay image is just the work image
    overlayImage = workImage;
    
    // Transform a rectangle of the input image size with the main image transform
    mainImageRectangle = AffineTransformUtils.transform(mainImageTransform, new Rectangle2D.Double(0, 0, inputImageWidth, inputImageHeight));

    
    
    // Dispose the dummy image
    ImageUtilities.checkinImage(dummyImage);

    // Cache self
    cache();
  }
  
  
  /**
   * Gets an instance of the slide show image with the theme laid on top.
   * Initializes the view first.
   * @param inputImage the input image
   * @return an image with the theme fit on top
   */
  protected synchronized BufferedImage getImageWithTheme(VisualCanvas inputImage) throws Exception
  {
    // Order matters: initializeView() sets the files and rectangle that uncache() and the drawing
    // below read, and recache() releases the theme images once drawing is done.
    synchronized(SlideShowTheme.class)
    {
      if (Debugger.isDebugging())
        System.out.println("getImageWithTheme: " + inputImage + " " + System.currentTimeMillis());
      
      // Initialize the theme view on an as-needed basis
      initializeView();
                
      // Uncache our stuffs
      uncache();
      
      // Get the inputImageThumbnail
      BufferedImage inputImageThumbnail = inputImage.getThumbnail(null, new Dimension(inputImageWidth, inputImageHeight), true);

      // Checkout an image for the result
      BufferedImage returnImage = ImageUtilities.checkoutImage(outputImageWidth, outputImageHeight);
      // The caller owns returnImage; only the thumbnail is checked in here. The thumbnail is
      // scaled into mainImageRectangle with its bounds cast to int: a rectangle from (10.7, 20.2)
      // to (110.9, 95.5) draws into 10,20 to 110,95. Underlay and overlay are skipped when null,
      // but the main image is always drawn.
      Graphics g = returnImage.getGraphics();
      
      // Underlay
      if (underlayImage != null)
        g.drawImage(underlayImage, 
            0, 0, returnImage.getWidth(), returnImage.getHeight(),
            0, 0, underlayImage.getWidth(), underlayImage.getHeight(),
            null);
      
      // Main Image
      g.drawImage(inputImageThumbnail, 
          (int)(mainImageRectangle.getMinX()),
          (int)(mainImageRectangle.getMinY()),
          (int)(mainImageRectangle.getMaxX()),
          (int)(mainImageRectangle.getMaxY()),
          
          0, 0, inputImageThumbnail.getWidth(), inputImageThumbnail.getHeight(),
          null);
      
      // Overlay
      if (overlayImage != null)
        g.drawImage(overlayImage, 
          0, 0, returnImage.getWidth(), returnImage.getHeight(),
          0, 0, overlayImage.getWidth(), overlayImage.getHeight(),
          null);
      
      
      // Dispose the graphics
      g.dispose();
      
      // Check-in the input image thumbnail, because we are done with it
      ImageUtilities.checkinImage(inputImageThumbnail);
      
      // Release the theme images again
      recache();
      
      return returnImage;
    }
  }

  
  /**
   * Loads an image from the document and returns the file associated with it
   * @param key the key in the canvas where the file resource is loaded from
   * @param g the canvas to load the image
   * @return a file from the image where the image was loaded or null if no image could be found
   */
  private static File loadImageFromDocument(String key, VisualCanvasGroup g)
  {
    // Returns null when the key is absent or holds no URL, which loadFromDocument() treats as a
    // miss.
    URLResource urlResource = (URLResource)g.getValue(key);
    if (urlResource == null || urlResource.getURL() == null)
      return null;
    else
      return MiscFile.getFile(urlResource.getURL());
  }
  
  
  /**
   * Saves an image to the document, storing the path to the image file
   * @param key the key used to save the image
   * @param imageFile the file representing the image
   * @param g the canvas to save the image to
   * @throws Exception if there was an exception with how the file was stored
   */
  private static void saveImageToDocument(String key, File imageFile, VisualCanvasGroup g) throws Exception
  {
    // Stored as a file URL so loadImageFromDocument() can turn it back into a File.
    g.setValue(key, new URLResource(imageFile.toURI().toURL()));
  }
  
  /**
   * Class whose purpose is to build theme images
   */
  private final static class GeneratorImage extends VisualImage
  {
    /**
     * Stands in for the user's image during generate(); the page canvas paints it where the user
     * image will later go.
     */
    final SlideShowThemeView view;
    
    private GeneratorImage(SlideShowThemeView view, BufferedImage image)
    {
      super(image);
      this.view = view;
    }
    
    /**
     * Records the transform of the main image and moves everything painted
     * so far from the work image to the underlay image
     */
    public void paintMember(Graphics2D g, boolean forActualRendering)
    {
      // The transform in effect here maps the dummy image's coordinates onto the work image, and
      // generate() turns it into mainImageRectangle. The underlay must be saved before the work
      // image is cleared, or the layers below the main image are lost.
      view.mainImageTransform = (AffineTransform)g.getTransform().clone();
      saveWorkImageAsUnderlayImage();
      clearWorkImage();
    }
    
    private void clearWorkImage()
    {
      Graphics2D g = view.workImage.createGraphics();
      // The Clear composite makes every pixel fully transparent regardless of paint, so the
      // theme's later drawing lands on an empty layer.
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0, 0, view.workImage.getWidth(), view.workImage.getHeight());
      g.dispose(); 
    }
    
    private void saveWorkImageAsUnderlayImage()
    {
      Graphics2D g = view.underlayImage.createGraphics();
      // Draws over what the underlay already holds, so repeated calls accumulate. Both images are
      // checked out at the output size.
      g.drawImage(view.workImage, 
          0, 0, view.underlayImage.getWidth(), view.underlayImage.getHeight(),
          0, 0, view.workImage.getWidth(), view.workImage.getHeight(),
          null);
      g.dispose(); 
    }
  }
}
