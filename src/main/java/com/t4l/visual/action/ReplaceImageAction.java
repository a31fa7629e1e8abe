/*
 * Undoable action that replaces the pixels of a VisualImage inside one rectangle. The constructor
 * finds the changed area, either given or computed from the old and new images. It then stores the
 * change in a file, either as a contrast between the two images or as the new pixels themselves,
 * depending on the Image.Performance preference. doWork and undoWork apply or reverse that file on
 * the current image and hand the image back. The image is cached again whenever it was cached
 * before a call. doRepaint narrows repainting to the screen bounds of the changed area.
 */
package com.t4l.visual.action;

import com.t4l.Closet;
import com.t4l.TechnicalException;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

public class ReplaceImageAction extends Action {
	Rectangle area;
	public ReplaceImageAction( DocumentEditor docEditor, VisualImage visualImage, BufferedImage newImage ) throws LockedException, NoChangeException {
		this( docEditor, visualImage, newImage, null, null );
	}

	public ReplaceImageAction( DocumentEditor docEditor, VisualImage visualImage, BufferedImage newImage, Rectangle effectedArea ) throws LockedException, NoChangeException {
		this( docEditor, visualImage, newImage, effectedArea, null );
	}

	public ReplaceImageAction( DocumentEditor docEditor, VisualImage visualImage, BufferedImage newImage, Rectangle effectedArea, Rectangle newImageArea ) throws LockedException, NoChangeException {
		super( docEditor, new DocumentNode[] { visualImage });
		// Remembered so the finally block can put the image back into its cache after
		// getBufferedImage.
		boolean wasCached = visualImage.isCached();
		try {
			long time = System.currentTimeMillis();
			BufferedImage sourceImage = visualImage.getBufferedImage();
			if( effectedArea != null ) {
				area = new Rectangle( effectedArea );
			}
			else {
				area = CropJob.getContrastBounds( newImage, sourceImage );
			}
			time = System.currentTimeMillis() - time;
			// A null area means no differing pixels were found, so the action is refused with
			// NoChangeException.
			if( area == null ) {
				throw new NoChangeException();
			}
			Rectangle newArea;
			try {
				newArea = newImageArea;
				// With no explicit source rectangle, an image of the same size supplies its pixels
				// from the same rectangle as the area. An image of any other size supplies its
				// whole extent, for example 0,0,200,100 for a 200 by 100 image.
				if( newArea == null ) {
					if( sourceImage.getWidth() == newImage.getWidth() && sourceImage.getHeight() == newImage.getHeight() ) {
						newArea = new Rectangle( area );
					}
					else {
						newArea = new Rectangle( 0, 0, newImage.getWidth(), newImage.getHeight() );
					}
				}
				time = System.currentTimeMillis();
				// The default "size" stores a contrast file; any other value caches the new pixels
				// instead.
				if( PreferenceManager.roaming.getString( "Image.Performance", "size" ).equals( "size" ) )
					contrastFile = ContrastImage.write( sourceImage, newImage, area, newArea, false );
				else
					newLayerFile = MiscAWT.cache( newImage, newArea );
				time = System.currentTimeMillis() - time;
			}
			catch( RuntimeException e ) {
				throw e;
			}
			catch( Exception e ) {
				TechnicalException techException = new TechnicalException( e );
				throw techException;
			}
		}
		finally {
			if( wasCached ) {
				visualImage.cache();
			}
		}
	}

	/**
	 * When there is a changed area and a canvas panel, only the area transformed to screen
	 * coordinates is repainted; otherwise the given bounds are used.
	 */
	protected void doRepaint( Rectangle dirtyBounds ) {
		if( area != null ) {
			Frame f = docEditor.getRootFrame();
			if( f instanceof ApplicationFrame ) {
				ApplicationFrame af = ( ApplicationFrame )f;
				VisualCanvasPanel vcp = af.getVisualCanvasPanel();
				if( vcp != null ) {
					super.doRepaint( vcp.transformToScreen( area ).getBounds() );
					return;
				}
			}
		}
		super.doRepaint( dirtyBounds );
	}

	protected boolean concatenateAfter(Action earlierAction ) {
		return false;
    }

	/**
	 * The constructor sets either newLayerFile or contrastFile, and originalArea is filled lazily
	 * by the first doWork that copies pixels.
	 */
	File originalArea;
	File newLayerFile;
	File contrastFile;

	protected void doWork() throws Exception {
		VisualImage visualImage = ( VisualImage )getChangedObjects()[ 0 ];
		boolean wasCached = visualImage.isCached();
		BufferedImage image = visualImage.getBufferedImage();
		try {
			long time = System.currentTimeMillis();
			if( contrastFile != null ) {
				ContrastImage.add( image, contrastFile, area );
			}
			else {
				//keep a copy of the original pixels the first time through
				if( originalArea == null ) {
					// Caching the original pixels only on the first run means a redo does not
					// cache them again.
					originalArea = MiscAWT.cache( image, area );
				}
				BufferedImage newData = MiscAWT.uncache( null, newLayerFile, "" );
				replace( image, newData, area );
			}
			time = System.currentTimeMillis() - time;
		}
		finally {
			// Done in finally so the image is handed back to the VisualImage even if applying the
			// change throws.
			visualImage.setBufferedImage( image );
			if( wasCached ) {
				visualImage.cache();
			}
		}
	}

	/**
	 * Copies newData one row at a time from its own origin into image at r's position. For r =
	 * 10,20,30,5, rows 0 to 4 and columns 0 to 29 of newData land in rows 20 to 24 and columns 10
	 * to 39. The row buffer is borrowed from Closet and returned, and newData is checked in at the
	 * end, so callers must not use it afterwards.
	 */
	protected static void replace( BufferedImage image, BufferedImage newData, Rectangle r ) {
		int[] row = Closet.getIntArray(r.width);
		for (int y = r.y; y < r.y + r.height; y++) {
			newData.getRaster().getDataElements (0, y - r.y, r.width, 1, row);
			image.getRaster().setDataElements (r.x, y, r.width, 1, row);
		}
		Closet.putIntArray(row);
		ImageUtilities.checkinImage( newData );
	}

	protected void undoWork() throws Exception {
		VisualImage visualImage = ( VisualImage )getChangedObjects()[ 0 ];
		boolean wasCached = visualImage.isCached();
		BufferedImage image = visualImage.getBufferedImage();
		try {
			long time = System.currentTimeMillis();

			if( contrastFile != null ) {
				ContrastImage.subtract( image, contrastFile, area );
			}
			else {
				// When the area covers the whole image, the cached pixels are read straight into
				// the image; otherwise they are decoded and copied into the area.
				if( area.width == image.getWidth() && area.height == image.getHeight() ) {
					MiscAWT.uncache( image, originalArea, null );
				}
				else {
					BufferedImage original = MiscAWT.uncache( null, originalArea, null );
					replace( image, original, area );
				}
				
			}
			time = System.currentTimeMillis() - time;
		}
		finally {
			visualImage.setBufferedImage( image );
			if( wasCached ) {
				visualImage.cache();
			}
		}
	}
}
