package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.HasAudioEntry;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.DisposablePaintable;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * A CenteredPaintable fits a paintable into a fixed rectangular frame,
 * centered, so that the center of the source paintable is always in the middle of
 * the screen, and the ratio between the source paintable and final
 * screen image is maintained.
 */
class CenteredPaintable implements DisposablePaintable {
    Paintable p;
    float ratio, newWidth, newHeight;
    AffineTransform transform;
    Rectangle2D rect;
    Dimension bounds;
    public CenteredPaintable(Paintable p, Dimension bounds) {
	this.bounds = bounds;
	this.p = p;
	
	// For example, with bounds of 800x600 and a 400x400 paintable, wRatio is 2 and hRatio is 1.5.
	// Ratio is then 1.5, giving a 600x600 area spanning x 100 to 700 and y 0 to 600.
	float wRatio = ((float)bounds.width) / p.getWidth();
	float hRatio = ((float)bounds.height) / p.getHeight();
	
	// this is the uniform ratio that will
	// fit the paintable into the given space.
	ratio = Math.min(wRatio, hRatio); 
	
	// so, this is the scaled width/height
	newWidth = p.getWidth()*ratio;
	newHeight = p.getHeight()*ratio;


	// pick a rectangle in the middle of the
	// given bounds
	transform = 
	    AffineTransformUtils.createTransform
	    (
	     new Point2D.Double(0, 0),
	     new Point2D.Double(p.getWidth(), 0),
	     new Point2D.Double(p.getWidth()/2.0f, p.getHeight()/2.0f), 
	     
	     new Point2D.Double(bounds.width/2.0f - newWidth/2.0f, 
				bounds.height/2.0f - newHeight/2.0f),
	     new Point2D.Double(bounds.width/2.0f + newWidth/2.0f, 
				bounds.height/2.0f - newHeight/2.0f),
	     new Point2D.Double(bounds.width/2.0f, 
				bounds.height/2.0f)
	     );
	
	// Covers the source in its own coordinates. It is filled white under the paintable so
	// uncovered parts show white inside the black frame.
	rect = new Rectangle2D.Float
	    (0.0f, 0.0f, p.getWidth(), p.getHeight());
    }

    public int getWidth() { return bounds.width; }
    public int getHeight() { return bounds.height; }
    /**
     * An audio file exists only when the wrapped paintable carries an audio entry.
     */
    public File getAudioFile() { 
	if (p instanceof HasAudioEntry) {
	    AudioEntry e = ((HasAudioEntry)p).getAudioEntry();
	    if (e == null) return null;
	    return (e.getFile());
	}
	    
	return null; 
    }
    
    /**
     * Paints the source into a pooled buffer, over a black background with white behind the source
     * area. The buffer is then drawn through the centering transform.
     */
    public void paint(Graphics g, boolean topLeft) {
	// place properly onto image

	BufferedImage bi = ImageUtilities.checkoutImage(Math.max(getWidth(), p.getWidth()), 
							Math.max(getHeight(), p.getHeight()));
	Graphics2D g3 = bi.createGraphics();
	g3.setColor(Color.black);
	g3.fillRect(0, 0, 
		    bi.getWidth(),
		    bi.getHeight());
			    
	g3.setColor(Color.white);
	g3.fill(rect);
	p.paint(g3, true);
	g3.dispose();

	Graphics2D g2 = (Graphics2D)g;
	AffineTransform old = g2.getTransform();
	// The transform maps source (0,0), (width,0) and the center onto the centered rectangle, so
	// drawing at 0,0 lands in it. The old transform is restored afterwards, leaving the caller's
	// Graphics unchanged.
	g2.transform(transform);
	g2.drawImage(bi,0,0,null);
	g2.setTransform(old);
	// The buffer goes back to the pool and must not be touched after this.
	ImageUtilities.checkinImage(bi);
    }

    /**
     * Only disposable paintables are forwarded.
     */
    public void dispose() {
	if (p instanceof DisposablePaintable)
	    ((DisposablePaintable)p).dispose();
    }
}
