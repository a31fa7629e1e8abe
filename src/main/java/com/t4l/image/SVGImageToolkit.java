/*
 * Writes drawings as SVG, and reads SVG into an image through SVGRasterizer, though svg is listed
 * as readable only when RASTERIZE_OK is set. The shared instance is built once at class load and
 * is null when the Batik classes cannot be loaded. Writing puts any accepted Paintable onto a
 * VisualCanvas, which VisualCanvasToSvg then writes as UTF-8 text.
 */
package com.t4l.image;

import com.t4l.UserCancelledException;
import com.t4l.awt.Paintable;
import com.t4l.image.svg.VisualCanvasToSvg;
import com.t4l.svg.SVGRasterizer;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

public class SVGImageToolkit extends ImageToolkit {

	/**
	 * Must be set before the first getReadableFileTypes call, since that call caches its answer.
	 */
	public static boolean RASTERIZE_OK = false;
	/**
	 * Null rather than an exception when the constructor fails, so callers must check it before
	 * use.
	 */
	public static final SVGImageToolkit instance = getSVGImageToolkit();

	private static SVGImageToolkit getSVGImageToolkit() {
		try {
			return new SVGImageToolkit();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Throws a ClassNotFoundException with no detail if the named Batik class cannot be loaded;
	 * nothing else is set up.
	 */
	public SVGImageToolkit() throws ClassNotFoundException {
		// Only check that Batik is available.
		try {
			Class.forName("org.apache.batik.svggen.ExtensionHandler");
		} catch (Throwable t) {
			throw new ClassNotFoundException();
		}
	}

	public static String[] readable;

	/**
	 * The list is built on the first call and kept, so later changes to RASTERIZE_OK do not change
	 * it.
	 */
	public String[] getReadableFileTypes() {
		if (readable == null) {
			if (RASTERIZE_OK) {
				readable = new String[]{"svg"};
			} else {
				readable = new String[]{};
			}
		}
		return readable;
	}
	public static final String[] writeable = {"svg"};

	public String[] getWriteableFileTypes() {
		return writeable;
	}

	@Override
	public Image createImage(InputStream in, String expectedFileType, FeedbackMonitor monitor) throws IOException {
        try {
		    SVGRasterizer rasterizer = new SVGRasterizer( in );
		    return rasterizer.getImage();
        }
        catch (Exception e) {
        	// Any parse or rasterising failure is reported as an IOException.
        	if (e instanceof IOException) {
        		throw (IOException) e;
        	}
        	IOException ioe = new IOException(e.getMessage());
        	ioe.initCause(e);
        	throw ioe;
        }
	}

	@Override
	public void writeImage(BufferedImage image, OutputStream out, String type, Map settings, FeedbackMonitor monitor) throws IOException {
		// A BufferedImage is wrapped so it follows the Paintable path, where it becomes a
		// VisualImage on a new canvas.
		writeImage(new BufferedImagePaintable(image), out, type, settings, monitor);
	}

	@Override
	public void writeImage(Paintable paintable, OutputStream out, String type, Map settings, FeedbackMonitor monitor) throws IOException {
        if (monitor != null) {
			monitor.setNote(Strings.getDefaultStrings().get("ReadingData"));
			monitor.setIndeterminate(true);
			if (monitor.isCancelled()) {
				throw new UserCancelledException();
			}
		}
        // A non-canvas Paintable goes onto a new canvas of the same width and height; only image
        // wrappers and VisualMembers are accepted, and anything else throws
        // IllegalArgumentException.
        if ( !(paintable instanceof VisualCanvas) ) {
        	VisualCanvas canvas = new VisualCanvas(null,paintable.getWidth(),paintable.getHeight() );
        	if ( paintable instanceof BufferedImagePaintable ) {
        		VisualImage i = new VisualImage( ((BufferedImagePaintable)paintable).getBufferedImage() );
        		canvas.add( i, true );
        	}
        	else if ( paintable instanceof VisualMember ) {
        		canvas.add( (VisualMember)paintable );
        	}
        	else {
				System.err.println( "The SVGImageToolkit only supports VisualCanvases.  (not \"" + paintable.getClass().getName() + "\")" );
				throw new IllegalArgumentException();
        	}
        	paintable = canvas;
        }
        VisualCanvasToSvg tosvg = new VisualCanvasToSvg((VisualCanvas)paintable);
		try {
            // Closing the writer flushes the UTF-8 text and also closes out.
            OutputStreamWriter w = new OutputStreamWriter( out, "UTF-8" );
		    tosvg.write( w );
		    w.close();
		}
        finally {
			// A cancellation seen here throws UserCancelledException even after a successful
			// write, and replaces any exception thrown while writing.
			if (monitor != null) {
				if (monitor.isCancelled()) {
					throw new UserCancelledException();
				}
				monitor.finish();
			}
		}
	}
}
