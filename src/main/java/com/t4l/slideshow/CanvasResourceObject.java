/*
 * Presents a VisualCanvas as a single library resource. The nested label delegates its name,
 * preview and update queries back to the owning object. The label's icon paints nothing and sizes
 * itself from the label's icon size, while previews come from the canvas as thumbnails at that
 * size. Previews are always reported as current.
 */
package com.t4l.slideshow;

import com.t4l.swing.ResourceLabel;
import com.t4l.swing.library.AbstractSingleResourceObject;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

class CanvasResourceObject extends AbstractSingleResourceObject {
    ResourceLabel canvasResourceLabel;

    /**
     * A label that holds its owning object and answers each query through it.
     */
    private static class CanvasResourceLabel extends ResourceLabel {
	CanvasResourceObject sourceObject;

	public CanvasResourceLabel(CanvasResourceObject rce) {

	    sourceObject = rce;
	}


	/**
	 * Paints nothing. Its width and height follow the label's getIconSize() on each call, so the
	 * icon tracks any size change.
	 */
	Icon dummyIcon = new Icon() {
		public int getIconHeight() {
		    return getIconSize().height;
		}
		public int getIconWidth() {
		    return getIconSize().width;
		}
		public void paintIcon(Component c, Graphics g, int x, int y) {
		    return;
		}
	    };

	public Icon getIcon() { return dummyIcon; }

	public Object getObject() {
	    return sourceObject;
	}
	public BufferedImage getPreview() {
	    return sourceObject.getPreview();
	}
	
	/**
	 * Returns null rather than failing when no owning object is set.
	 */
	public String getText() {
	    if (sourceObject == null)
		return null;
	    return sourceObject.getName();
	}

	protected boolean _isContainer() {
	    return false;
	}




	/**
	 * Delegates to the owner, which always answers true.
	 */
	public boolean isUpdated() {
	    return sourceObject.isPreviewUpToDate();
	}

	public boolean updateIcon() {
	    return sourceObject.updatePreview();
	}
    
    }

    public String getName() {
	return ((getCanvas().getName()));
    }

    private VisualCanvas canvas; 
    public VisualCanvas getCanvas() { 
	return canvas; 
    }
    
    public Object getObject() {
	return getCanvas();
    }


    // we're lazy so we always return true!
    public boolean isPreviewUpToDate() { 
	return true;
    }

    public boolean updatePreview() {
	return true;
    }


    /**
     * Depends on the label, which the constructor creates right after storing the canvas.
     */
    protected Dimension getIconSize() {
	return canvasResourceLabel.getIconSize();
    }
    protected BufferedImage getPreview() {
	// Requests a thumbnail from the canvas at the label's current icon size.
	return getThumbnail(getIconSize(), false);
    }

    /**
     * Whether the canvas holds a thumbnail that needs no new rendering.
     */
    public boolean hasPreview() {
	return getCanvas().hasThumbnail();
    }
    

    final protected BufferedImage getThumbnail(Dimension size, boolean forceDimensions) {
	return getCanvas().getThumbnail(null, size, false);
    }
    
    
    public ResourceLabel getResourceLabel() { 
	return canvasResourceLabel;
    }


    /**
     * The canvas is stored before the label is created, since getName and the preview calls both
     * go through getCanvas().
     */
    public CanvasResourceObject(VisualCanvas visualCanvas) { 
	canvas = visualCanvas;
	canvasResourceLabel = new CanvasResourceLabel(this);
    }
}
