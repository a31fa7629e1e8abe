/*
 * A slide that builds a themed VisualCanvas on demand. The canvas comes either from a wrapped
 * slide with a page type and replacement text, or from a title string. The first load paints the
 * canvas into a pooled image and writes it to a file. Later loads read that file back instead of
 * repainting. cache() releases the wrapped slide, the canvas and the image but keeps the file
 * reference. Painting scales the image into the canvas bounds, or paints the canvas directly when
 * the clipboard debug mask is set or no image is available.
 */
package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

public class LazyThemeSlide implements Slide {
    SlideShowTheme theme;
    Slide slide;
    String replacementText;
    String titleText;

    VisualCanvas newCanvas;
    BufferedImage newCanvasImage;
    File newCanvasImageFile = null;
    
    int pageType;

   

    public LazyThemeSlide(SlideShowTheme theme, Slide slide, int pageType, String replacementText) {
	this.theme = theme;
	this.slide = slide;
	this.pageType = pageType;
	this.replacementText = replacementText;
	newCanvasImage = null;
    }

    /**
     * A title slide with no wrapped slide. Page type 1 when useImageBut is true, otherwise 0. The
     * title text routes uncache() to the theme's title canvas.
     */
    public LazyThemeSlide(SlideShowTheme theme, boolean useImageBut, String title) {
	this.theme = theme;
	if (useImageBut)
	    pageType = 1;
	else
	    pageType = 0;
	titleText = title;
    }
    /**
     * Returns a still-held pooled image when the object is garbage collected.
     */
    protected void finalize() {
	if (newCanvasImage != null) {
	    ImageUtilities.checkinImage(newCanvasImage);
	    newCanvasImage = null;
	}
    }
    
    /**
     * Loads first, so the returned canvas is non-null.
     */
    public VisualCanvas getCanvas() {
	uncache();
	return newCanvas; 
    }

    /**
     * The file reference survives, so the next uncache() reloads from disk instead of repainting
     * the canvas.
     */
    public void cache() {
	if (slide != null)
	    slide.cache();
	if (newCanvas != null)
	    newCanvas.cache();
	if (newCanvasImage != null) {
	    ImageUtilities.checkinImage(newCanvasImage);
	    newCanvasImage = null;
	}
    }


    public String getName() {
	if (slide != null)
	    return slide.getName();
	return theme.getName();
    }
    
    /**
     * A title slide's hash depends only on the theme URL. A wrapped slide adds its own hash to
     * 2023 times the URL hash.
     */
    public long getSlideHashCode() {
	if (slide != null)
	    return (slide.getSlideHashCode() + 2023*theme.getURL().hashCode());
	else
	    return (2023*theme.getURL().hashCode());
    }
	
    public boolean isCached() {
	// Counts as cached when any part is missing: a released wrapped slide, no canvas, or no image.
	if ((slide != null && slide.isCached()) || newCanvas == null || newCanvasImage == null)
	    return true;
	return false;
    }


    public void uncache() {
	if (slide != null)
	    slide.uncache();
	if (newCanvas != null)
	    newCanvas.uncache();
	else 
	    newCanvas = (titleText != null) ? theme.getTitleCanvas(pageType, titleText) : theme.getThemedCanvas(slide, pageType, replacementText);
	
	if (newCanvasImage == null) {
	    try {
		newCanvasImage = ImageUtilities.checkoutImage(newCanvas.getWidth(), 
							      newCanvas.getHeight());


		// On the first load the canvas is painted and saved to a file. On later loads the file is
		// read back into the image.
		if (newCanvasImageFile == null) {
		    newCanvas.paint(newCanvasImage);
		    newCanvasImageFile = MiscAWT.cache(newCanvasImage);
		}
		else 
		    newCanvasImage = MiscAWT.uncache(newCanvasImage, newCanvasImageFile, null);
	    } catch (Exception e) {
		ErrorManager.println(e);
		// After any failure the image goes back to the pool and both fields are cleared, so the
		// next uncache() starts over and paint falls back to the canvas.
		ImageUtilities.checkinImage(newCanvasImage);
		newCanvasImage = null;
		newCanvasImageFile = null;
	    }
	}
    }

    /**
     * The size comes from the theme, not from the canvas.
     */
    public int getHeight() { return theme.getHeight(); }
    public int getWidth() { return theme.getWidth(); }
    public void paint(Graphics g, boolean topleft) {
	boolean b = isCached();
	uncache();


	if (Debugger.getMask(Debugger.CLIPBOARD_MASK) ||
	    newCanvasImage == null) {
	    newCanvas.paint(g, topleft);
	}
	else {
	    // figure out how much to scale image
	    Rectangle2D bounds = newCanvas.getBounds();
	    
	    // Keeps the width and height but moves the frame to the origin.
	    if (topleft)
		bounds.setFrame(0, 0, bounds.getWidth(), bounds.getHeight());
	    // Scales the whole image into the bounds rectangle. For example, bounds at (100, 50) sized
	    // 400 by 300 give a destination from (100, 50) to (500, 350).
	    g.drawImage(newCanvasImage, 
			(int)bounds.getX(), (int)bounds.getY(), 
		   (int)bounds.getMaxX(), (int)bounds.getMaxY(),
		   0, 0,
		   newCanvasImage.getWidth(), 
		   newCanvasImage.getHeight(),
		   null);
	}
	// Releases everything again if the slide was not loaded before this paint.
	if (b) {
	    ErrorManager.printOnce("LazyThemeSlide: caching may not be working correctly.");
	    cache();
	}
    }
    

    /**
     * Title slides have no audio. Otherwise the wrapped slide's entry is returned.
     */
    public AudioEntry getAudioEntry() {
	if (slide == null) return null;
	return slide.getAudioEntry();
    }




}
