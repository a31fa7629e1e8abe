/*
 * Renders a document file to an image, acting as a read-only image toolkit for the graphic file
 * types. createImage buffers and marks the stream and tries the zipped package reader first. If
 * that fails, it resets the stream and parses plain XML, builds a document root from the declared
 * type and paints that root into an ARGB image. The root is kept in a field so getLastDocumentRoot
 * can return it after the call. Writing is not supported, so the list of writeable types is empty.
 */
package com.t4l.visual;

import com.t4l.Tech4Learning;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

public class VisualPackageImageToolkit extends com.t4l.image.ImageToolkit {


	/**
	 * Passes the file's parent directory and name to the shared graphic file filter.
	 */
	public static boolean accepts(File f){
		return Tech4Learning.getGraphicFileFilter().accept(f.getParentFile(), f.getName());
	}

	/* (non-Javadoc)
	 * @see com.t4l.image.ImageToolkit#writeImage(java.awt.image.BufferedImage, java.io.OutputStream, java.lang.String, java.util.Map, com.t4l.swing.FeedbackMonitor)
	 */
	@Override
	public void writeImage(BufferedImage i, OutputStream out, String type, Map options, FeedbackMonitor monitor) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reset to null before each new root is built. The early null return happens before this
	 * point, so in that case it still holds the previous document.
	 */
	DocumentNode documentRoot;

	/* (non-Javadoc)
	 * @see com.t4l.image.ImageToolkit#createImage(java.io.InputStream, java.lang.String, com.t4l.swing.FeedbackMonitor)
	 */
	@Override
	public Image createImage(InputStream in, String expectedFileType, FeedbackMonitor monitor) throws IOException {
		BufferedImage image = null;
		try {
			// we need a buffered input stream for the source to use this
			if (!(in instanceof BufferedInputStream)){
				in = new BufferedInputStream(in);
			}

			XMLTag tag = null;

			// The 1024-byte mark lets reset() rewind the stream for the plain XML attempt. This
			// works only while the zip reader has consumed no more than that before failing.
			in.mark(1024);

			Hashtable resources = null;
			XMLZipReader r = null;
			// Exceptions are swallowed, so any input that is not a package simply leaves tag null
			// and triggers the XML fallback.
			try {
				// try the zipped package format first
				r = new XMLZipReader(in, -1, null, new String[]{"large_preview.png", "preview.png"}, null);
				r.read();
				tag = r.getMainTag();
				resources = r.resourceMap;
			}
			catch (Exception ex){
			}

			if (tag == null){
				// fall back to plain XML
				try {
					in.reset();
					XMLParser parser = new XMLParser(in);
					tag = parser.getTags();
				} catch (Exception ex) {
				}
			}

			// Neither format parsed, so the caller gets null rather than an image.
			if (tag == null){
				return null;
			}

			// get the object type
			XMLTag document = tag.getTag("document");
			XMLTag type = document.getTag("type");
			documentRoot = null;
			// A chapter becomes a canvas group and a canvas a single canvas. Any other type is
			// built through VisualMember if that type is supported, and otherwise it throws; the
			// outer catch logs the exception, leaving image null.
			if (type.getValue().equalsIgnoreCase("chapter")){
				 documentRoot = new VisualCanvasGroup(document, resources, null, false, monitor, null);
			}
			else if (type.getValue().equalsIgnoreCase("canvas")){
			 	documentRoot = new VisualCanvas(document, resources, false, monitor, null);
			}
			else {
				if (VisualMember.supportsXMLType(type.getValue())){
					documentRoot = VisualMember.createVisualMember(document, resources, monitor);
				}
				else {
					throw new RuntimeException("Unsupported object of type: \"" + type.getValue() + "\"");
				}
			}
			// Only the first canvas of a chapter is rendered.
			if (documentRoot instanceof VisualCanvasGroup){
				documentRoot = ((VisualCanvasGroup)documentRoot).getCanvas(0); // only supporting the first canvas
			}
			if (documentRoot instanceof Paintable){
				Paintable doc = (Paintable)documentRoot;
				// The image is sized to the document's own width and height and painted with the
				// shared quality rendering hints.
				image = ImageUtilities.checkoutImage(doc.getWidth(), doc.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g = image.createGraphics();
				g.setRenderingHints(VisualComponent.qualityHints);
				doc.paint(g, true);
				g.dispose();
				if (documentRoot instanceof VisualComponent){
					((VisualComponent)documentRoot).cache();
				}
			}
			else {
				// A non-paintable root is reported through the same logging catch, and the method
				// returns null.
				throw new RuntimeException("The document was not a paintable document type: " + documentRoot.getClass().getName());
			}

			// Empties the resource map that the zip reader filled, once rendering no longer needs
			// it.
			if (r != null) r.resourceMap.clear();
		}
		catch (Exception ex){
			// Failures are logged, not thrown. The image returned is whatever had been assigned,
			// so an exception after painting still yields the painted image.
			ErrorManager.println(ex);
		}

		return image;

	}

	public DocumentNode getLastDocumentRoot(){
		return documentRoot;
	}

	/* (non-Javadoc)
 * @see com.t4l.image.ImageToolkit#getReadableFileTypes()
 */
	@Override
	public String[] getReadableFileTypes() {
		return Tech4Learning.GRAPHIC_SUFFIXES;
	}

	/* (non-Javadoc)
	 * @see com.t4l.image.ImageToolkit#getWriteableFileTypes()
	 */
	@Override
	public String[] getWriteableFileTypes() {
		// Empty, in line with writeImage always throwing.
		return new String[0];
	}
}
