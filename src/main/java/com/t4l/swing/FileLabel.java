/*
 * Shows a file, directory or URL as a label with a preview picture, a display name and a tooltip.
 * initialize stores the resource, works out the name with formatText and sets a quick default
 * picture through getDefaultImage. Later, updateIcon builds the full preview with makePreview and
 * fires "iconupdated" on the event thread. Every picture is fitted into a buffer of at most
 * 128x128 by getPreviewImage and makeImage, and the old buffer is checked back in unless it is one
 * of the shared static images. A static Hashtable maps file suffixes, directory paths and URL hash
 * strings to temp files that hold cached images, and all labels share it.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ExifThumbnailReader;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * A simple label which shows the resource it was passed.
 *
 */
public class FileLabel extends ResourceLabel {

  // which file do we want to show first for the file icon
  public static String INDEX_ICON = "index_icon.png";
  /**
   * Looked for inside a directory before INDEX_ICON, by both getDirectoryImage and makePreview.
   */
  public static String INDEX_ICON_NEWHOTNESS = "index_icon.hng";

  public static final BufferedImage folderImageWin = ImageUtilities.createBufferedImage(FileLabel.class.getResource("resources/win_folder.png"));
  public static final BufferedImage folderImageMac = ImageUtilities.createBufferedImage(FileLabel.class.getResource("resources/mac_folder.png"));
  /**
   * Holds the platform folder icon once getDirectoryImage(null) has read it from a temp folder; it
   * is typed Object and cast to BufferedImage wherever it is read.
   */
  public static Object folderImage = null;
  public static final BufferedImage blankIcon = ImageUtilities.createBufferedImage(FileLabel.class.getResource("resources/blankFileIcon.png"));
  /**
   * A 1x1 transparent image; checkIn and getPreviewImage never check it back in.
   */
  public static final BufferedImage clearIcon = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
  public static final BufferedImage bustedIcon = ImageUtilities.createBufferedImage(FileLabel.class.getResource("resources/bustedFileIcon.png"));
  /**
   * Filled on the first call to getBlankIconImage and kept for the life of the class.
   */
  private static BufferedImage blankIconImage = null;
  /**
   * On the first call, creates an empty temp file with no suffix, takes the platform icon for it
   * and deletes the file; if that fails, it loads the bundled blank icon instead. Each call
   * returns a copy, so callers may draw on the result or check it in without touching the cached
   * image.
   */
  protected static BufferedImage getBlankIconImage() {
    if (blankIconImage != null) {
      return ImageUtilities.copy(blankIconImage);
    } else {
      try {
        File f = FileManager.createTempFile (null, "blank", "", true);
        f.createNewFile ();
        blankIconImage = ImageUtilities.getFileIconImage(f);
        // Any exception above leaves blankIconImage null, and the null check below then loads the
        // resource.
        f.delete ();
      } catch (Exception ee) { }

      if (blankIconImage == null) {
        blankIconImage = ImageUtilities.createBufferedImage(FileLabel.class.getResource("resources/blankFileIcon.png"));
      }
    }
    return ImageUtilities.copy(blankIconImage);
  }

  /**
   * Cancels any image load that is still running through monitor, then returns preview to the
   * pool. Shared static images are skipped because other labels still point at them.
   */
  public void checkIn() {
    if (!monitor.isDone()) {
      monitor.cancel();
    }
    if (preview != null && preview != blankIcon && preview != blankIconImage &&
        preview != clearIcon && preview != bustedIcon &&
        preview != folderImageMac && preview != folderImageWin &&
        preview != folderImage) {
      ImageUtilities.checkinImage(preview);
    }
    // Cleared so that a later checkIn or getPreviewImage cannot check in the same buffer a second
    // time.
    preview = null;
  }

  // the object we're going to show
  AbstractFeedbackMonitor monitor = new AbstractFeedbackMonitor () { public void finish () { } };
  BetterFile file = null;
  /**
   * When file is a link, this holds its resolved target; makePreview, getObject and _isContainer
   * use it in place of file.
   */
  BetterFile linkFile = null;
  ExtendedURL url = null;

  /**
   * Display name; it goes to setText only when showText is true.
   */
  public String text;
  public String tip;

  boolean drawBorders = false;
  /**
   * Makes sure formatText looks for index.properties at most once per label, even when nothing is
   * found.
   */
  boolean stringsLoaded = false;
  // strings to use for translation from filename to name
  Strings strings;
  // The preview image
  protected BufferedImage preview;
  // Show the text using setText(), or not
  protected boolean showText = true;

  /**
   * Leaves the label empty; the other constructors set their fields before calling initialize,
   * because initialize reads strings, showText and drawBorders.
   */
  public FileLabel() {
  }

  public FileLabel (File file) {
    this(file,null);
  }

  public FileLabel (File file,Strings strings) {
    this();

    this.strings = strings;

    this.initialize(file,null);
  }

  public FileLabel (File file, Strings strings, boolean showText) {
    this();
    this.strings = strings;
    this.showText = showText;
    this.initialize(file,null);
  }

  public FileLabel (File file, Strings strings,
                    boolean showText,int iconSize) {
    this();
    this.strings = strings;
    this.showText = showText;
    // Set before initialize, which builds the default preview right away.
    setIconSize(new Dimension(iconSize,iconSize));
    this.initialize(file,null);
  }
  public FileLabel (File file, Strings strings,
                    boolean showText,int iconSize, boolean drawBorders) {
    this();
    this.strings = strings;
    this.showText = showText;
    setIconSize(new Dimension(iconSize,iconSize));
    this.drawBorders = drawBorders;
    this.initialize(file,null);
  }

  public FileLabel(URL url)
    {
    this(url, null);
  }
  public FileLabel(URL url,Strings strings)
  {
    this();
    this.strings = strings;
    this.initialize(null,new ExtendedURL(url));
  }

  public FileLabel(URL url, Strings strings, boolean showText)
  {
    this();
    this.strings = strings;
    this.showText = showText;
    this.initialize(null,new ExtendedURL(url));
  }

  public FileLabel(URL url, Strings strings,
                   boolean showText, int iconSize)
    {
    this();
    this.strings = strings;
    this.showText = showText;
    setIconSize(new Dimension(iconSize,iconSize));
    this.initialize(null,new ExtendedURL(url));
  }

  public FileLabel(URL url, Strings strings,
                   boolean showText, int iconSize, boolean drawBorders)
  {
    this();
    this.strings = strings;
    this.showText = showText;
    this.drawBorders = drawBorders;
    setIconSize(new Dimension(iconSize,iconSize));
    this.initialize(null,new ExtendedURL(url));
  }

  public FileLabel(ExtendedURL url, Strings strings,
                   boolean showText, int iconSize, boolean drawBorders)
  {
    this();
    this.strings = strings;
    this.showText = showText;
    this.drawBorders = drawBorders;
    setIconSize(new Dimension(iconSize,iconSize));
    this.initialize(null,url);
  }


  public FileLabel(ExtendedURL url)
  {
    this();
    this.strings = null;
    this.initialize(null,url);
  }

  /**
   * Resets all per-resource state, so a label can be reused through setFile or setURL. A file's
   * name comes from formatText, with the tip equal to the name. A URL uses its own name when it
   * has one, otherwise a formatted path, and its suffix is then removed from the shown text.
   */
  public void initialize(File file,ExtendedURL url)
    {
    this.file = BetterFile.getBetterFile(file);
    this.url = url;
    this.linkFile = null;
    // Cleared so getThumbnailFile looks for an EXIF thumbnail of the new file again.
    this.thumbnailChecked = false;
    this.specialThumbnail = null;
    // Called only after file and url are assigned, because getDefaultImage and the cache key read
    // them.
    this.preview = getDefaultImage();

    if (file != null) {
      this.text = formatText( file.getName(), file.getAbsolutePath() );
      this.tip = this.text;

      if (file != null && MiscIO.isLink(file)) {
        linkFile = MiscIO.resolveLink(file);
      }
    } else if (url != null) {
      if (url.getName() != null) {
        this.text = url.getName();
      } else {
        this.text = formatText( url.getURL().getFile(), url.getURL().getPath() );
      }
      // A URL without a query gets its file name, suffix included, as the tip; a query URL reuses
      // the text, taken before the suffix is removed below.
      if (url.getURL().toString().indexOf("?") == -1) {
        this.tip = MiscIO.getFileName(url.getURL());
      } else {
        this.tip = this.text;
      }
      this.text = MiscIO.getFileNameWithoutSuffix(this.text);

    }
    if (showText) {
      setText(text);
    }
    // The tooltip is set even when showText is false.
    setToolTipText(this.tip);
  }

  /**
   * Run through the settings to find the best way to present this name
   * @param name String
   * @param def String
   * @return String
   */
  protected String formatText (String name, String def) {
    // Looks up the name in this order: the Strings table, MiscIO.getLocalizedName, the name
    // without its suffix, and finally def. If no table was given, index.properties from the file's
    // parent folder is tried. URL labels have no file, so for them no properties file is read.
    if (this.strings == null && this.file != null &&
        !this.stringsLoaded)
    {
      this.stringsLoaded = true;
      File test = new File (this.file.getParentFile (),"index.properties");

      if ((test.exists ()) && test.canRead ()) {
        try {
          // On failure strings stays null, and since stringsLoaded is already true the load is not
          // tried again.
          this.strings = Strings.getLoadStrings (test,null);
        } catch (Exception e) {
        }
      }
    }

    String localized = null;

    if (this.strings != null) {
      localized = this.strings.get (name);

      if (localized != null) {
        return localized;
      }
    }

    String mtest = MiscIO.getLocalizedName(name);

    if (mtest != null) {
      return mtest;
    }

    String text = MiscIO.getFileNameWithoutSuffix (name);

    // Used when stripping the suffix leaves nothing, or when the name is null.
    if ((text == null) || (text.length () <= 0)) {
      text = def;
    }

    return text;
  }

  public File getFile() {
    return file;
  }

  public URL getURL() {
    if (url == null) return null;
    return url.getURL();
  }

  public ExtendedURL getExtendedURL() {
    return url;
  }

  public void setFile(File file)
  {
    initialize(file, null);
  }

  /**
   * Takes either a URL, which is wrapped, or an ExtendedURL; any other type fails the cast with
   * ClassCastException.
   */
  public void setURL(Object url)
  {
    if (url instanceof URL) {
      url = new ExtendedURL ( (URL)url);
    }
    initialize(null, (ExtendedURL) url);
  }
  /**
   * Convenience method for creating the image from the url or file
   * @return boolean
   */
  public boolean updateIcon() {
    if (!isUpdated()) {
      setUpdated (true);

      final BufferedImage r = makePreview();

      if (r != null) {
        // notify listeners later on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // The old value is null, so listeners are notified even when the icon object has not
            // changed.
            firePropertyChange("iconupdated", null, getIcon());
          }
        });
      } else {
        setUpdated (false);
      }
    }
    return true;
  }

  private boolean isUpdated = false;

  public boolean isUpdated () {
    return isUpdated;
  }

  public void setUpdated (boolean b) {
    isUpdated = b;
  }

  /**
   * Ensures the EXIF thumbnail lookup happens once per resource; initialize resets it.
   */
  private transient boolean thumbnailChecked = false;
  private transient BetterFile specialThumbnail;

  /**
   * For names ending in .jpg or .jpeg, in any case, this asks ExifThumbnailReader for a separate
   * thumbnail file and returns it when there is one; otherwise it returns file. It returns null
   * when the label has no file.
   */
  protected BetterFile getThumbnailFile() {
    if (file == null) {
      return null;
    }
    if (!thumbnailChecked) {
      thumbnailChecked = true;
      String name = file.getName().toLowerCase();
      if (name.endsWith(".jpeg")||name.endsWith(".jpg")) {
        specialThumbnail =
              BetterFile.getBetterFile(ExifThumbnailReader.getThumbnailFile(file));
      }
    }

    if (specialThumbnail != null) {
      return specialThumbnail;
    } else {
      return file;
    }
  }

  /**
   * Prefers the "thumbsrc" property, then "icon", then the URL itself, skipping values that are
   * not valid URLs. It needs url to be non-null; makePreview calls it only in that case.
   */
  protected URL getThumbnailURL() {
    if (url.get("thumbsrc") != null) {
      try {
        return new URL((String)url.get("thumbsrc"));
      } catch (MalformedURLException ex) {
        // continue
      }
    }
    if (url.get("icon") != null) {
      try {
        return new URL((String)url.get("icon"));
      } catch (MalformedURLException ex) {
        // continue
      }
    }

    return url.getURL();
  }

  /**
   * Keys are file suffixes, absolute paths and decimal URL hash codes, and values are temp files
   * written by MiscAWT.cache. Entries are reused and overwritten, never removed.
   */
  static final Hashtable cachedIconTable = new Hashtable();

  /**
   * Snippet and button types always get a fresh blank icon and are not cached. Otherwise the
   * type's cached image is tried first. If that misses, the platform icon of the given file, or of
   * a temp file with that suffix, is read and cached, except for "lnk". The blank icon is the last
   * fallback.
   */
  public static BufferedImage getDefaultFileTypeImage(String type, File file) {
    if (type.equalsIgnoreCase("snippet") || type.equalsIgnoreCase("snippets") ||
        type.equalsIgnoreCase("button") || type.equalsIgnoreCase("buttons")) {
      return getBlankIconImage();
    }

    BufferedImage bi = null;
    if (cachedIconTable.get(type) != null) {
      File f = (File) cachedIconTable.get(type);
      try {
        bi = MiscAWT.uncache(null,f,type);
      } catch (Exception ee) {
        // A failed read falls through, so the icon is rebuilt and the same temp file is written
        // again.
        bi  = null;
      }
      if (bi != null) return bi;
    }

    try {
      File temp = file;
      if (temp == null) {
        temp = FileManager.createTempFile(null, "temp", type, true);
      }
      bi = ImageUtilities.getFileIconImage(temp);
      if (bi != null && !type.equals("lnk")) {
        // Reuses the type's existing temp file when there is one, so refreshing an icon does not
        // create another file.
        File f = (File)cachedIconTable.get(type);
        if (f == null) {
          f = FileManager.createTempFile(null,"fileLabel","img",true);
        }
        MiscAWT.cache(bi,f);
        cachedIconTable.put(type,f);
      }
    } catch (Exception ee) { }

    if (bi == null)
      bi = getBlankIconImage();


    return bi;
  }

  /**
   * With a null dir, returns the generic folder icon. For a real dir, the order is: the cached
   * image for its path, index_icon.hng, index_icon.png (both cached by path), the platform icon,
   * and finally folderImage or the bundled Mac or Windows folder. The platform icon of a real
   * folder is not cached here.
   */
  public static BufferedImage getDirectoryImage(File dir) {
    boolean defaultFolder = (dir == null);

    if (defaultFolder && folderImage != null &&
        folderImage instanceof BufferedImage) {
      return ImageUtilities.copy((BufferedImage)folderImage);
    }

    if (!defaultFolder) {
      String cacheKey = dir.getAbsolutePath();
      if (cachedIconTable.get(cacheKey) != null) {
        File f = (File)cachedIconTable.get(cacheKey);

        try {
          return MiscAWT.uncache(null,f,cacheKey);
        } catch(Exception ee) {

        }
      }
    }

    BufferedImage bi = null;

    // for now, the new-hotness icon takes precedence over any given png file.
    if (dir != null) {
      File icoFile = new File (dir, INDEX_ICON_NEWHOTNESS);
      if (icoFile.isFile()) {
        bi = ImageUtilities.createBufferedImage(icoFile);
      }
      if (bi == null) {
        File iconFile = new File (dir, INDEX_ICON);
        if (iconFile.isFile()) {
          bi = ImageUtilities.createBufferedImage(iconFile);
        }
      }
      if (bi != null) {
        String cacheKey = dir.getAbsolutePath();
        try {
          File f = (File)cachedIconTable.get(cacheKey);
          if (f == null) {
            f = FileManager.createTempFile(null,"fileLabel","img",true);
          }
          MiscAWT.cache(bi,f);
          cachedIconTable.put(cacheKey,f);
        } catch (Exception  ee) { }
      }
    }

    if (bi == null) {
      try {
        if (dir == null) {
          dir = FileManager.createTempFolder("directory");
        }
        bi = ImageUtilities.getFileIconImage(dir);

        if (defaultFolder) {
          // The temp folder is removed and its icon kept in folderImage, so later null calls
          // return a copy without making another folder.
          dir.delete();
          folderImage = ImageUtilities.copy(bi);
        }
      } catch (Exception ee) {
      }
    }
    if (bi == null) {
      if (folderImage != null) {
        return ImageUtilities.copy((BufferedImage)folderImage);
      } else {
        if (OSTricks.usingMac) {
          return ImageUtilities.copy(folderImageMac);
        } else {
          return ImageUtilities.copy(folderImageWin);
        }
      }
    }
    return bi;
  }


  /**
   * Picks a source picture, then hands it to getPreviewImage to be sized. A directory's index
   * icons come first. Next come the thumbnail file or, when there is no usable local file, the
   * URL; last is the default icon for the type. Any exception in the middle stage is swallowed,
   * which leaves image null so the type icon is used.
   */
  public BufferedImage makePreview() {
    BufferedImage image = null;
    boolean showBroken = false;

    File file = this.file;
    // A link's target supplies the content, but the default type icon below still comes from the
    // suffix of this.file.
    if (linkFile != null) file = this.linkFile;

    if (file != null && file.isDirectory() && file.exists()) {
      // for now, the new-hotness icon takes precedence over any given png file.
      File icoFile = new File (file, INDEX_ICON_NEWHOTNESS);
      if (icoFile.isFile()) {
        Image i = ImageUtilities.createBufferedImage(icoFile,this.monitor);
        if (i != null) {
          BufferedImage b = ImageUtilities.createBufferedImage(i);
          image = b;
        }
      }
      if (image == null) {

        File iconFile = new File(file, INDEX_ICON);
        if (iconFile.isFile()) {
          Image i = ImageUtilities.createBufferedImage(iconFile,this.monitor);
          if (i != null) {
            BufferedImage b = ImageUtilities.createBufferedImage(i);
            image = b;
          }
        }
      }
    }
    if (image == null) {
      try {

        File thumbnail = getThumbnailFile();

        if (thumbnail == null || thumbnail.isDirectory() || !thumbnail.exists()) {
          if (url != null) {
            showBroken = true;
            URL thumburl = getThumbnailURL();

            // A query URL is treated as a container and shown with the generic folder icon. Image
            // URLs are loaded through monitor, txt and rtf get the bundled text icon, and anything
            // else tries the large preview, then the normal preview, then a preview file.
            if (this.urlIsQuery(thumburl)) {
              image = getDirectoryImage(null);
            } else {
              if (ImageUtilities.accepts(thumburl)) {
                image = ImageUtilities.createBufferedImage(thumburl,this.monitor);
              } else {
                if (MiscIO.getSuffix(thumburl.getFile()).equalsIgnoreCase("txt") ||
                    MiscIO.getSuffix(thumburl.getFile()).equalsIgnoreCase("rtf")) {
                  image = ImageUtilities.createBufferedImage(FileLabel.class.getResource("resources/textFileIcon.png"));
                } else {
                  BufferedImage b = ImageUtilities.getLargePreviewImage(thumburl);
                  if (b==null) b = ImageUtilities.getPreviewImage(thumburl);
                  if (b != null) {
                    image = b;
                  } else {
                    File p = ImageUtilities.getPreviewFile(thumburl);
                    if (p != null) image = ImageUtilities.createBufferedImage(p);
                  }
                }
              }
            }
          }
        } else {  // thumbnail != null
          // For an image file, the EXIF thumbnail is tried first and a full decode only when it is
          // missing. txt and rtf files get no picture here, so the type icon is used. Files
          // passing either filter go through the preview lookups, and any other file leaves image
          // null.
          if (ImageUtilities.accepts(thumbnail)) {
            image = ExifThumbnailReader.getThumbnail(thumbnail);
            if (image == null) {
              image = ImageUtilities.createBufferedImage(
                  thumbnail,this.monitor);
            }
          }
          else {
            if (MiscIO.getSuffix(thumbnail).equals("txt") ||
                MiscIO.getSuffix(thumbnail).equals("rtf")) {
              image = null;
            } else if (thumbnail != null && thumbnail.getParentFile() != null &&
                       (Tech4Learning.getGraphicImageFileFilter().
                        accept(thumbnail.getParentFile(),thumbnail.getName()) ||
                        Tech4Learning.getTech4LearningFileFilter().
                        accept(thumbnail.getParentFile(),thumbnail.getName()))) {
              BufferedImage b = ImageUtilities.getLargePreviewImage(thumbnail);
              if (b==null) b = ImageUtilities.getPreviewImage(thumbnail);
              if (b != null) {
                image = b;
              } else {
                File p = ImageUtilities.getPreviewFile(thumbnail);
                if (p != null) image = ImageUtilities.createBufferedImage(p);
              }
            }
          }
        }
      } catch(Exception ee) {
        // ignored; the default image is used below
      }
    }

    if (image == null) {

      if (this.file != null) {
        image = getDefaultFileTypeImage(MiscIO.getSuffix(this.file.getAbsolutePath(),
                                                         true,10),
                                        this.file);
      } else if (url != null) {
        image = getDefaultFileTypeImage(MiscIO.getSuffix(url.getName(),
                                                         true,10),
                                        null);
      }
    }

    // image may still be null here, for example when the label has neither a file nor a URL;
    // getPreviewImage then draws the busted icon.
    image = getPreviewImage (image);

    return image;
  }

  protected int getMaximumPreviewWidth () {
    return 128;
  }

  protected int getMaximumPreviewHeight () {
    return 128;
  }

  /**
   * A null source is replaced by the busted icon. Sizes larger than the maximum shrink by the
   * smaller ratio: 400x200 gives wratio 0.32 and hratio 0.64, so the result is 128x64. Smaller
   * images keep their size. Truncation can reach zero, so 1000x1 gives h = 0, which is raised to
   * 1.
   */
  protected BufferedImage getPreviewImage (BufferedImage image) {

    if (image == null) {
      image = ImageUtilities.copy(bustedIcon);
    }
    
    int w = image.getWidth();
    int h = image.getHeight();

    if (w > getMaximumPreviewWidth() || h > getMaximumPreviewHeight()) {
      double wratio = getMaximumPreviewWidth()*1.0 / (w*1.0);
      double hratio = getMaximumPreviewHeight()*1.0 / (h*1.0);
      double ratio = Math.min(wratio,hratio);

      w = (int)(w * ratio);
      h = (int)(h * ratio);
    }

    if (w==0) w = 1;
    if (h==0) h = 1;

    // The previous buffer is returned to the pool before a new one is checked out, apart from the
    // shared static images.
    if (preview != null && preview != blankIcon && preview != blankIconImage &&
        preview != clearIcon && preview != bustedIcon &&
        preview != folderImageMac && preview != folderImageWin &&
        preview != folderImage) {
      ImageUtilities.checkinImage(preview);
    }
    preview = ImageUtilities.checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB,true);

    // The fill color is switched off while drawing and restored afterwards, so subclasses that
    // override these hooks draw without it.
    Color c = fillIconColor();
    setFillIconColor(null);

    makeImage(image,preview);

    setFillIconColor(c);

    // Stored in the cache only once the label is marked updated and its loads were not cancelled,
    // so the quick defaults from initialize are usually not stored.
    if (isUpdated() && !monitor.isCancelled()) {
      putCachedPreviewImage(this,preview);
    }
    return preview;
  }

  public BufferedImage getPreview() {
    return preview;
  }

  protected Color fillIconColor() {
    return null;
  }

  protected void setFillIconColor(Color c) { }

  /**
   * If the source is larger than dest in either dimension, it is scaled by the smaller ratio and
   * centred; otherwise it is centred at its own size using integer offsets. For example, 400x200
   * into 128x128 gives a ratio of 0.32, a scaled height of 64, and a vertical shift of (128-64)/2
   * = 32.
   */
  protected void makeImage(BufferedImage source,BufferedImage dest) {
    Graphics2D g = (Graphics2D) dest.getGraphics();
    int padding = 0;

    AffineTransform oldT = g.getTransform ();
    AffineTransform t = new AffineTransform();

    Rectangle2D r2 = new Rectangle2D.Double (0,0,source.getWidth(),source.getHeight());

    boolean scale = dest.getWidth() < source.getWidth() || dest.getHeight() < source.getHeight();

    if (scale) {
      int zx = dest.getWidth()-padding*2;
      int zy = dest.getHeight()-padding*2;

      double wRatio = zx / r2.getWidth();
      double hRatio = zy / r2.getHeight();

      double ratio = Math.min(wRatio, hRatio);

      t.translate(padding - ((ratio*r2.getWidth() - zx) / 2.0),padding - ((ratio*r2.getHeight() - zy) / 2.0));
      t.scale(ratio,ratio);

    } else {
      int ox = dest.getWidth() / 2 - source.getWidth() / 2;
      int oy = dest.getHeight() / 2 - source.getHeight() / 2;
      t.translate (ox,oy);
    }

    AffineTransform t2 = new AffineTransform (oldT);
    t2.concatenate(t);
    g.setTransform(t2);
    // The clip is given in source coordinates under the combined transform, so nothing outside the
    // source's bounds is painted.
    g.setClip(r2);

    g.setRenderingHints(ImageUtilities.qualityHints);
    g.drawImage(source,0,0,null);

    // The transform is restored first, so the border is drawn in dest coordinates, from the source
    // rectangle mapped through t.
    g.setTransform(oldT);

    // Borders are drawn only for files that are not directories; URL labels never get one.
    if (drawBorders) {
      if (file != null && !file.isDirectory()) {
        g.setColor(Color.black);
        Rectangle r = t.createTransformedShape(r2).getBounds();
        g.setClip(null);
        g.drawRect(r.x,r.y,r.width-1,r.height-1);
      }
    }
    g.dispose();
  }

  /**
   * A cached preview from an earlier update is used, and the label is marked updated so updateIcon
   * skips the rebuild. Directories are also marked updated, so their index icons come from
   * getDirectoryImage. Other files and URLs get the icon for their suffix, and query URLs get the
   * folder icon.
   */
  protected BufferedImage getDefaultImage() {
    BufferedImage bi = getCachedPreviewImage(this);

    if (bi == null) {
      if (file != null) {
        if (file.isDirectory()) {
          bi = getDirectoryImage(file);
          setUpdated (true);
        } else {
          bi = getDefaultFileTypeImage(MiscIO.getSuffix(file.getAbsolutePath(),
                                                        true,10),
                                       file);
        }
      } else if (url != null) {
        if (urlIsQuery(url.getURL())) {
          bi = getDirectoryImage(null);
        } else {
          bi = getDefaultFileTypeImage(MiscIO.getSuffix(url.getURL().getFile(),
                                                        true,10),
                                       null);
        }
      }
    } else {
      setUpdated(true);
    }

    return getPreviewImage(bi);
  }

  /**
   * Any '?' anywhere in the URL string counts as a query.
   */
  private boolean urlIsQuery(URL url) {
    String s = url.toString();
    if (s.indexOf("?") != -1) return true;
    return false;
  }

  /**
   * Orders labels by their text, ignoring case by comparing upper-case copies; any other object
   * type throws ClassCastException.
   */
  public int compareTo(Object obj)
  {
    if(!(obj instanceof FileLabel))
      throw new ClassCastException(
          "A FileLabel object expected, but got a "+ obj.getClass());
    //get getText of given obj
    String objtxt = ( (FileLabel) obj).getText().toUpperCase();
    //get getText of curent object
    String mytxt = this.getText().toUpperCase();
    return mytxt.compareTo(objtxt);
  }

  /**
   * A file's key is its absolute path, whether or not it is a directory; a URL's key is the
   * decimal string of its hashCode. Returns null when there is no key, no entry, or the read
   * fails.
   */
  public static BufferedImage getCachedPreviewImage(FileLabel label) {
    String cacheKey = null;
    BufferedImage bi = null;

    if (label.file != null) {
      if (label.file.isDirectory()) {
        cacheKey = label.file.getAbsolutePath();
      } else {
        cacheKey = label.file.getAbsolutePath();
      }
    } else if (label.url != null) {
      cacheKey = "" + label.url.getURL().hashCode();
    }

    if (cacheKey != null && cachedIconTable.get(cacheKey) != null) {
      File f = (File) cachedIconTable.get(cacheKey);
      try {
        bi = MiscAWT.uncache(null,f,cacheKey);
      } catch (Exception ee) {
        bi =  null;
      }
    }
    return bi;
  }

  /**
   * Uses the same keys as getCachedPreviewImage and overwrites an existing temp file for the key.
   * Write failures are ignored, which simply leaves the cache entry missing or stale.
   */
  public static void putCachedPreviewImage(FileLabel label,BufferedImage bi) {
    String cacheKey = null;
    if (label.file != null) {
      if (label.file.isDirectory()) {
        cacheKey = label.file.getAbsolutePath();
      } else {
        cacheKey = label.file.getAbsolutePath();
      }
    } else if (label.url != null) {
      cacheKey = "" + label.url.getURL().hashCode();
    }

    if (cacheKey != null) {
      if (cacheKey.indexOf("HugeJPG") != -1) {
        Thread.dumpStack();
      }
      try {
        File f = (File)cachedIconTable.get(cacheKey);
        if (f == null) {
          f = FileManager.createTempFile(null,"fileLabel","img",true);
        }
        MiscAWT.cache(bi,f);
        cachedIconTable.put(cacheKey,f);
      } catch (Exception  ee) {
      }
    }
  }


  /**
   * A link target takes precedence over the link itself, and a file over a URL.
   */
  public Object getObject() {
    if (linkFile != null) return linkFile;
    if (file != null) return file;
    if (url != null) return url;
    return null;
  }

  /**
   * Directories and query URLs count as containers, and a link is judged by its target.
   */
  protected boolean _isContainer() {
    if (linkFile != null) return linkFile.isDirectory();
    if (file != null) return file.isDirectory();
    if (url != null) return urlIsQuery(url.getURL());
    return false;
  }

}
