/*
 * Converts between encoded image data and java.awt.Image objects, leaving the actual decoding and
 * encoding to subclasses through the abstract stream-based createImage and the BufferedImage-based
 * writeImage. The byte-array, file and filename forms of createImage each open a stream and funnel
 * into the abstract reader, with a file's extension after its last dot passed as the expected
 * type. Writing a Paintable first turns it into a BufferedImage, drawn either over white or into a
 * transparent buffer with the innermost paintable's background and fill switched off, unless it
 * already wraps one. That image then goes to the abstract writer. Settings arrive as a loosely
 * typed Map read through the static getters, which fall back to a default on a null map or a
 * missing key.
 */
package com.t4l.image;

import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.Paintable;
import com.t4l.awt.ScalablePaintable;
import com.t4l.debug.Debugger;
import com.t4l.io.FileManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A toolkit to handle the conversion to and from a java.awt.Image.
 * <P>
 * Image loading is <pre>createImage</pre>
 * and image saving is <pre>writeImage</pre>.
 *
 */
public abstract class ImageToolkit {
	/** 
     * The key used with color-reduced images.
     */
	public static String KEY_NUMBER_OF_COLORS = "number of colors";
	/** 
     * The key used with color-reduced images.  One of:
     * <ul>
     *  <li> PALETTE_TYPE_GRAYSCALE
     *  <li> PALETTE_TYPE_BASIC
     *  <li> PALETTE_TYPE_CUSTOM
     * </ul>
     */
	public static String KEY_PALETTE_TYPE = "palette type";
	/** A grayscale palette. */
	public static final int PALETTE_TYPE_GRAYSCALE = 0;
	/** A basic palette. */
	public static final int PALETTE_TYPE_BASIC = 1;
	/** A custom palette. */
	public static final int PALETTE_TYPE_CUSTOM = 2;

	/**
	 * Read as a Number through getFloat; the subclasses here treat it as a fraction and default to
	 * 0.8 when it is absent.
	 */
	public static final String KEY_JPEG_QUALITY = "JPEG Quality";
	/**
	 * Boolean setting consulted only for gif and png; when it is absent those types are written
	 * with a transparent background.
	 */
	public static final String KEY_TRANSPARENT_BACKGROUND = "Transparent Background";

	public static final String KEY_TIFF_WIDTH = "tiff width";
	public static final String KEY_TIFF_HEIGHT = "tiff height";
	public static final String KEY_TIFF_DIMENSION_UNITS = "tiff dimensions unit";
	public static final String KEY_TIFF_RESOLUTION_UNITS = "tiff resolution unit";
	public static final String KEY_TIFF_RESOLUTION = "tiff resolution";

	/**
	 * File extensions without the leading dot that a subclass can encode; getReadableFileTypes
	 * lists the ones it can decode.
	 */
	public abstract String[] getWriteableFileTypes();
	public abstract String[] getReadableFileTypes();

	/**
	 * Wraps the given slice of the array in a stream and decodes it, closing the stream once the
	 * abstract createImage returns or throws.
	 */
	public Image createImage(byte[] array, int start, int length,
	 String expectedFileType, FeedbackMonitor monitor) throws IOException {
    	InputStream in = null;
    	try {
    		in = new ByteArrayInputStream(array, start, length);
    		return createImage(in, expectedFileType, monitor);
    	} finally {
    		in.close();
    	}
	}
	public Image createImage(byte[] array, String expectedFileType, FeedbackMonitor monitor) 
	 throws IOException {
		// Decodes the whole array, starting at index 0.
		return createImage(array, 0, array.length, expectedFileType, monitor);
	}
    /**
     * The expected type is the file name's extension, or null when the name has no dot; for
     * example photo.backup.bmp yields bmp.
     */
    public Image createImage(File f, FeedbackMonitor monitor) throws IOException {
    	FileInputStream in = null;
    	try {
    		in = new FileInputStream(f);
    		return createImage(in, getSuffix(f.getName()), monitor);
    	} finally {
    		if (in != null) in.close();
    	}
    }
    /**
     * Returns the text after the last dot, which is empty for a name ending in a dot, or null when
     * there is no dot at all; case is kept, so Photo.JPG gives JPG.
     */
    public String getSuffix(String name) {
    	String suffix = null;
    	if(name.indexOf('.') != -1) {
    		int dotIndex = name.lastIndexOf('.');
    		suffix = name.substring(dotIndex + 1);
    	}
    	return suffix;
    }
    public Image createImage(String filename, FeedbackMonitor monitor) throws IOException {
    	File file = new File(filename);
    	return createImage(file, monitor);
    }
    /**
     * Implemented by subclasses to decode the stream; expectedFileType may be null when no
     * extension is known.
     */
    public abstract Image createImage(InputStream in, String expectedFileType,
     FeedbackMonitor monitor) throws IOException;
    
	/**
	 * Opening the FileOutputStream truncates any existing content; the stream is closed even if
	 * writing fails.
	 */
	public void writeImage(Paintable paintable, File file, String type, Map settings, FeedbackMonitor monitor) 
	 throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			writeImage(paintable, out, type, settings, monitor);
		} finally {
			if (out != null) out.close();
		}
	}
        //only gif and png may be written with a transparent background;
        //for those it depends on KEY_TRANSPARENT_BACKGROUND (default: transparent)
        protected boolean isUsingWhiteBackgroundForPaintables(String type, Map settings){
		if(type.equalsIgnoreCase("gif") || type.equalsIgnoreCase("png")){
                    boolean useTransparency = getBoolean(settings, KEY_TRANSPARENT_BACKGROUND, true);
                    return !useTransparency;
                }
           // Every other type, such as jpg or bmp, gets an opaque white backdrop.
           return true;
        }        
  
        /**
         * Each getter casts the stored value, so an entry of the wrong type raises
         * ClassCastException instead of falling back; only a null map or a missing or null entry
         * yields defaultValue. Here a Double 2.7 would give 2.
         */
        protected static int getInteger(Map map, String key, int defaultValue){
            if (map==null) return defaultValue;
            Number number = (Number) map.get(key);
            if (number==null){
                return defaultValue;
            }else{
                return number.intValue();
            }
        }
        protected static boolean getBoolean(Map map, String key, boolean defaultValue){
            if (map==null) return defaultValue;
            Boolean b = (Boolean) map.get(key);
            if (b==null){
                return defaultValue;
            }else{
                return b.booleanValue();
            }
        }

        /**
         * A Double 0.75 becomes 0.75f and an Integer 1 becomes 1.0f.
         */
        protected static float getFloat(Map map, String key, float defaultValue){
            if (map==null) return defaultValue;
            Number number = (Number) map.get(key);
            if (number==null){
                return defaultValue;
            }else{
                return number.floatValue();
            }
        }
        protected static String getString(Map map, String key, String defaultValue){
            if (map==null) return defaultValue;
            String value = (String) map.get(key);
            if (value==null){
                return defaultValue;
            }else{
                return value;
            }
        }

	/**
	 * Turns the paintable into a BufferedImage, then hands it to the abstract writeImage with the
	 * same type, settings and monitor.
	 */
	public void writeImage(Paintable paintable, OutputStream out, String type, Map settings, FeedbackMonitor monitor)
     throws IOException {
		if(monitor != null){
			monitor.setNote(Strings.getDefaultStrings().get("RenderingImage"));
           	monitor.setIndeterminate(true);
			// Cancellation is checked before rendering and again before encoding, throwing
			// UserCancelledException to abandon the write.
			if(monitor.isCancelled()) throw new UserCancelledException();
		}

		boolean useWhiteBackground = isUsingWhiteBackgroundForPaintables(type, settings);

		BufferedImage tempImage = null;
	    BufferedImage image = null;

		if(useWhiteBackground){
                    // The buffer is filled white and the paintable is drawn over it, so
                    // translucent pixels end up composited onto white.
                    tempImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
                    image = tempImage;
                    Graphics2D g = image.createGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, image.getWidth(), image.getHeight());
                    paintable.paint(g, true);
                    g.dispose();
		}else if(! (paintable instanceof BufferedImagePaintable)){
                    tempImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
                    
                    //turn off background and fill of the innermost paintable while painting
                    Paintable root = paintable;
                    // Unwraps ScalablePaintable layers to reach the paintable whose flags control
                    // background and fill; the outer wrapper is still what gets painted.
                    while(root instanceof ScalablePaintable){
                        root = ((ScalablePaintable)root).getPaintable();
                    }
                    BackgroundFillable bkgnd = null;
                    boolean wasBackgroundActive = false;
                    if(root instanceof BackgroundFillable) bkgnd = (BackgroundFillable)root;
                    boolean wasFillActive = false;
                    HasOptionalFill fillable = null;
                    if(root instanceof HasOptionalFill) fillable = (HasOptionalFill)root;
                    // Each flag's previous state is recorded before it is turned off so it can be
                    // restored after painting.
                    if (bkgnd!=null){
                        wasBackgroundActive = bkgnd.isBackgroundFillActive();
                        bkgnd.setBackgroundFillActive(false);
                    }
                    if (fillable!=null){
                        wasFillActive = fillable.isFillActive();
                        fillable.setFillActive(false);
                    }
                    Graphics2D g = tempImage.createGraphics();
                    
                    paintable.paint(g, true);
                    g.dispose();
                    
                    // A checked-out image reports TYPE_INT_ARGB, so Java2D drew unpremultiplied
                    // values, though a CoercedBufferedImage's colour model is premultiplied. The
                    // writer reads the pixels through the default model, or translucent colours wrap.
                    image = new BufferedImage(ColorModel.getRGBdefault(), tempImage.getRaster(), false, null);

                    //set back the state of the paintable in case it's needed to paint again
                    // Only flags that were on are switched back on; a flag that was already off
                    // stays off.
                    if (wasBackgroundActive){
                        bkgnd.setBackgroundFillActive(true);
                    }
                    if (wasFillActive){
                        fillable.setFillActive(true);
                    }
		} else{ //if already buffered, don't re-buffer
			// tempImage stays null on this path, so the image checked in afterwards is not the
			// paintable's own.
			image = ((BufferedImagePaintable) paintable).image;
    		}
	   	if(monitor != null && monitor.isCancelled()) throw new UserCancelledException();
        try{        
                writeImage(image, out, type, settings, monitor);
        }finally{
                // Returns the temporary buffer to ImageUtilities whether or not writing succeeded.
                ImageUtilities.checkinImage(tempImage);                 
        }
	}
	/**
	 * Subclasses encode the already rendered image in the requested type.
	 */
	public abstract void writeImage(BufferedImage image, OutputStream out, String type, Map settings, FeedbackMonitor monitor)
     throws IOException;

	/**
	 * Spools the whole stream into a temporary file whose suffix is the expected type, or img when
	 * none is given, then reloads that file through createImage(File, ...), which reaches the
	 * abstract stream reader again.
	 */
	protected Image createImageUsingFile(InputStream in, String expectedFileType, FeedbackMonitor monitor) throws IOException {
		if (Debugger.isDebugging())
			System.err.println("ImageToolkit.createImageUsingFile() is being used.  This is not recommended.");
		String suffix = expectedFileType;
		if (suffix == null) suffix = "img";
		File tempFile = FileManager.createTempFile(null, "image", suffix, true);
		tempFile.createNewFile();
		FileOutputStream out = null;
		try {
			if (monitor != null){
				monitor.setIndeterminate(true);
				monitor.setNote(Strings.getDefaultStrings().get("ReadingData"));
			}
			out = new FileOutputStream(tempFile);
			// Copies in 2048-byte chunks until read reports end of stream with -1; the caller
			// still owns the input stream.
			byte[] buffer = new byte[2048];
			int bytesRead = in.read(buffer);
			while (bytesRead != -1) {
				out.write(buffer, 0, bytesRead);
				bytesRead = in.read(buffer);
			}
			// Closing and nulling before the reload makes the file's data complete on disk and
			// keeps the finally block from closing it twice.
			out.close();
			out = null;
			return createImage(tempFile, monitor);
		} finally {
			if (out != null) out.close();
		}
	}
}
