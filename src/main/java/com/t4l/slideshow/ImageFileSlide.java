/*
 * A slide backed by an image file that loads and releases the decoded image on demand. The naming
 * is inverted: cache() releases the image and uncache() loads it, so isCached() is true while
 * nothing is loaded. Plain image files are decoded directly. Other accepted files are rendered
 * through the visual-package toolkit, which can also supply an audio entry. The size is remembered
 * after the first load, so width and height stay answerable once the image has been released.
 */
package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.UnsupportedFileException;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Represents a Slide built from an image on disk, wrapping the
 * logic necessary to load and unload the image as necessary.
 */
public class ImageFileSlide implements Slide {
    File file;
    Dimension bounds;
    BufferedImage bi;
    AudioEntry audioEntry;

    public String getName() {
	return Strings.getLocalizedFilename(file);
    }

    /**
     * Constructs a new <tt>ImageFileSlide</tt> from the given image
     * <tt>File</tt>.
     */
    public ImageFileSlide(File file) {
	// Rejects files that neither loader accepts. Nothing is loaded here, so the size reads 0 by 0
	// until the first uncache().
	if (!ImageUtilities.accepts(file) && !VisualPackageImageToolkit.accepts(file))
	    throw new UnsupportedFileException();
	this.file = file;
	bounds = new Dimension();
    }


    /*
     * Cache releases the loaded image; uncache loads it again.
     */



    public void cache() {
	// Returns the image to the ImageUtilities pool. A second call does nothing.
	if (bi == null) return;
	bi.flush();
	ImageUtilities.checkinImage(bi);
	bi = null;
    }


    public long getSlideHashCode() {
	// Changes when the file is modified or moved. For example, a changed lastModified gives a
	// different sum for the same path.
	return (file.lastModified() + file.getAbsolutePath().hashCode());
    }

    public boolean isCached() {
	return ((bi == null) ? true : false);
    }


    public void uncache() {
	// Does nothing when the image is already loaded.
	if (bi != null) return;
	
	try {
	    if (ImageUtilities.accepts(file))
		bi = ImageUtilities.createBufferedImage(file);
	    else {
		VisualPackageImageToolkit t = new VisualPackageImageToolkit();
		bi = ImageUtilities.createBufferedImage(t.createImage(file, null));

		// The toolkit's last document root may carry an audio entry under KEY_AUDIO. That entry is
		// kept across later cache() calls.
		Object contents = t.getLastDocumentRoot();
		if (contents instanceof VisualComponent) {

		    Object audioContents = 
			((VisualComponent)contents).getValue(AudioUtilities.KEY_AUDIO);
		    audioEntry = ((AudioEntry)audioContents);
		}
	    }

	    // Recorded so getWidth and getHeight still answer after cache() drops the image.
	    bounds = new Dimension(bi.getWidth(), bi.getHeight());
	} catch (IOException ioe) {
	    // The IOException is passed on as the cause of an unchecked NullPointerException, so
	    // callers see no checked exception.
	    NullPointerException npe = new NullPointerException();
	    npe.initCause(ioe);
	    throw npe;
	}
	if (bi == null) 
	    throw new NullPointerException();
    }
    public int getHeight() {
	if (bi != null)
	    return bi.getHeight();
	return bounds.height;
    }
    public int getWidth() {
	if (bi != null)
	    return bi.getWidth();
	return bounds.width;
    }    
    public void paint(Graphics g, boolean topleft) {
	// Records whether the image had to be loaded just for this paint, so it can be released again
	// afterward.
	boolean b = isCached();
	uncache();
	
	g.drawImage(bi, 0, 0, null);

	if (b) {
	    ErrorManager.printOnce("An ImageFileSlide was asked to paint without first uncaching.  This is not recommended.");
	    cache();
	}
	
    }

    public AudioEntry getAudioEntry() {
	return audioEntry;
    }
}
