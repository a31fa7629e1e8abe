package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * A bitmap image drawn into its bounds. While the image is cached its pixels live in a temporary
 * file and are read back when needed; a smaller preview can stand in for it on screen.
 */
public class VisualImage extends VisualMember {

	public static final long serialVersionUID = 1L;

	/** Whether images are drawn with smoothing. */
	public static final RenderingHints.Key KEY_ANTIALIAS_IMAGES = new VisualComponent.Key(8110, "antialias images");
	public static final Object VALUE_ANTIALIAS_IMAGES_DEFAULT = "antialias images: default";
	public static final Object VALUE_ANTIALIAS_IMAGES_OFF = "antialias images: off";

	/** If set, new images larger than this are reduced to fit inside it. */
	public static Dimension MAX_DIMENSION = null;

	/** The largest side of the on-screen preview of an image. */
	public static int PREVIEW_DIMENSION = 1024;

	public static final String BOUNDS_KEY = "bounds";
	public static final String IMAGE_KEY = "image";
	public static final String JPEG_KEY = "jpeg";
	static final String CACHED_IMAGE_PATH = "cached image path";
	static final String RESAMPLED_IMAGE_PATH = "RESAMPLED CACHED IMAGE PATH";
	static final String ORIGINAL_FILE = "originalFile";

	private transient BufferedImage image;
	private transient BufferedImage preview;
	/** Whether the file under CACHED_IMAGE_PATH holds the current pixels. */
	private transient boolean imageSaved = false;
	/** The last image drawn through the document's global filter, and that image and a copy of the filter. */
	private transient BufferedImage rootFiltered;
	private transient Object[] rootFilteredFrom;

	public VisualImage(BufferedImage bi) {
		this(bi, false);
	}

	/**
	 * @param encodeAsJPEG whether the image is saved as a JPEG (for photos) rather than a PNG.
	 */
	public VisualImage(BufferedImage bi, boolean encodeAsJPEG) {
		setImage(limit(bi));
		setValue(BOUNDS_KEY, new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight()));
		if (encodeAsJPEG)
			setValue(JPEG_KEY, Boolean.TRUE);
	}

	/** Reads the image file. */
	public VisualImage(File file, FeedbackMonitor fm) throws IOException {
		this(read(file, fm), isJPEG(file));
		setName(file.getName());
		setOriginalFile(file);
	}

	/** Reads an image written by outputXML. */
	public VisualImage(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
		if (fm != null && fm.isCancelled())
			throw new UserCancelledException();
		loadKeys(tag, resources);
		Object obj = getValue(IMAGE_KEY);
		setValue(IMAGE_KEY, null, true);
		if (obj instanceof Image && !(obj instanceof BufferedImage))
			obj = ImageUtilities.createBufferedImage((Image) obj);
		BufferedImage bi = (BufferedImage) obj;
		if (bi == null)
			bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		setImage(bi);
		if (getValue(BOUNDS_KEY) == null)
			setValue(BOUNDS_KEY, new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight()), true);
	}

	public VisualImage(VisualImage vi) {
		assign(vi);
	}

	private static BufferedImage read(File file, FeedbackMonitor fm) throws IOException {
		BufferedImage bi = ImageIO.read(file);
		if (bi == null)
			bi = ImageUtilities.createBufferedImage(file, fm);
		if (bi == null)
			throw new IOException("Unable to read the image " + file.getName());
		return bi;
	}

	private static boolean isJPEG(File file) {
		String s = file.getName().toLowerCase();
		return s.endsWith(".jpg") || s.endsWith(".jpeg");
	}

	/** Reduces the image to MAX_DIMENSION, keeping its proportions. */
	private static BufferedImage limit(BufferedImage bi) {
		if (MAX_DIMENSION == null || (bi.getWidth() <= MAX_DIMENSION.width && bi.getHeight() <= MAX_DIMENSION.height))
			return bi;
		double k = Math.min(((double) MAX_DIMENSION.width) / bi.getWidth(), ((double) MAX_DIMENSION.height) / bi.getHeight());
		return scale(bi, Math.max(1, (int) (bi.getWidth() * k)), Math.max(1, (int) (bi.getHeight() * k)));
	}

	private static BufferedImage scale(BufferedImage bi, int w, int h) {
		BufferedImage s = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = s.createGraphics();
		g.setRenderingHints(qualityHints);
		g.drawImage(bi, 0, 0, w, h, null);
		g.dispose();
		return s;
	}

	//---------------------------------------------------------------------
	// Tree
	//---------------------------------------------------------------------

	public String getXMLObjectType() {
		return "image";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	/** An image holds at most its selections. */
	public boolean canAcceptChild(DocumentNode n) {
		return n instanceof ImageSelection;
	}

	public DocumentNode cloneNode() {
		return new VisualImage(this);
	}

	public void assign(VisualImage vi) {
		assign((Object) vi);
	}

	public void assign(Object o) {
		VisualImage vi = (VisualImage) o;
		assignMember(vi, true);
		boolean wasLocked = isLocked();
		setLocked(false);
		setValue(BOUNDS_KEY, vi.getValue(BOUNDS_KEY));
		setImage(vi.getBufferedImage());
		setLocked(wasLocked);
	}

	public void remove(ImageSelection s) {
		super.remove(s);
	}

	//---------------------------------------------------------------------
	// The image
	//---------------------------------------------------------------------

	private void setImage(BufferedImage bi) {
		image = bi;
		preview = null;
		imageSaved = false;
		setTransientValue(RESAMPLED_IMAGE_PATH, null, true);
	}

	/** Returns the image, reading it back from its cache file if it was cached. */
	public BufferedImage getBufferedImage() {
		if (image == null) {
			try {
				image = uncache(null, CACHED_IMAGE_PATH);
				imageSaved = image != null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return image;
	}

	/** Replaces the pixels; the bounds stay as they are. */
	public void setBufferedImage(BufferedImage bi) {
		if (isLocked())
			return;
		setImage(bi);
		setDirty(true);
	}

	public File getOriginalFile() {
		return (File) getTransientValue(ORIGINAL_FILE);
	}

	public void setOriginalFile(File f) {
		setTransientValue(ORIGINAL_FILE, f, true);
	}

	/**
	 * Writes the pixels (and, if asked, the preview) to new cache files, whose paths are kept
	 * under the transient keys. Earlier files stay, so an action can return to them.
	 */
	public void save(boolean includePreview) {
		BufferedImage bi = getBufferedImage();
		if (bi == null)
			return;
		try {
			File f = MiscAWT.cache(bi);
			setTransientValue(CACHED_IMAGE_PATH, f.getAbsolutePath(), true);
			imageSaved = true;
			if (includePreview && getPreview() != null) {
				f = MiscAWT.cache(preview);
				setTransientValue(RESAMPLED_IMAGE_PATH, f.getAbsolutePath(), true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Writes the pixels to their cache file (if they changed) and releases them. */
	public void cacheOriginal() {
		if (image == null)
			return;
		if (!imageSaved || getTransientValue(CACHED_IMAGE_PATH) == null)
			save(false);
		if (imageSaved)
			image = null;
	}

	public boolean isOriginalCached() {
		return image == null && getTransientValue(CACHED_IMAGE_PATH) != null;
	}

	/** Writes the preview to its cache file and releases it. */
	public void cacheResampled() {
		if (preview == null)
			return;
		try {
			if (getTransientValue(RESAMPLED_IMAGE_PATH) == null)
				setTransientValue(RESAMPLED_IMAGE_PATH, MiscAWT.cache(preview).getAbsolutePath(), true);
			preview = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Makes the on-screen preview again from the pixels (if forced or if there is none). */
	public void resampleCachedPreview(boolean force) {
		if (!force && getPreview() != null)
			return;
		setTransientValue(RESAMPLED_IMAGE_PATH, null, true);
		preview = null;
		BufferedImage bi = getBufferedImage();
		if (bi == null)
			return;
		int max = Math.max(bi.getWidth(), bi.getHeight());
		if (max > PREVIEW_DIMENSION) {
			double k = ((double) PREVIEW_DIMENSION) / max;
			preview = scale(bi, Math.max(1, (int) (bi.getWidth() * k)), Math.max(1, (int) (bi.getHeight() * k)));
		}
	}

	/** The smaller stand-in drawn on screen, or null if the image is small enough itself. */
	private BufferedImage getPreview() {
		if (preview == null && getTransientValue(RESAMPLED_IMAGE_PATH) != null) {
			try {
				preview = uncache(null, RESAMPLED_IMAGE_PATH);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return preview;
	}

	public void cache() {
		cacheResampled();
		cacheOriginal();
		super.cache();
	}

	public void uncache() {
		getBufferedImage();
		super.uncache();
	}

	//---------------------------------------------------------------------
	// Geometry
	//---------------------------------------------------------------------

	public Rectangle2D getBounds(boolean includeTransform, boolean includeStroke) {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		r = r == null ? new Rectangle2D.Double() : (Rectangle2D) r.clone();
		if (includeTransform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		return r;
	}

	/** Places the image (untransformed) in the rectangle. */
	public void setBounds(Rectangle2D r) {
		if (isLocked())
			return;
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		setDirty(true);
	}

	public void setBounds(Rectangle r) {
		setBounds((Rectangle2D) r);
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return getMemberOutline(includeStroke, null);
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		else
			dest.reset();
		dest.append(getBounds(false, includeStroke), false);
		return dest;
	}

	public void translateMember(double dx, double dy) {
		Rectangle2D r = getBounds(false, false);
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight()));
		for (int i = 0; i < getChildCount(); i++)
			((VisualMember) getChildAt(i)).translate(dx, dy);
	}

	public void scaleToFitInside(int w, int h) {
		scaleToFitInside(w, h, true, false);
	}

	/**
	 * Fits the image in a w by h area, centered.
	 *
	 * @param proportional whether the proportions are kept.
	 * @param scale whether the image is scaled to the area; otherwise it is only reduced where it
	 * is larger than the area.
	 */
	public void scaleToFitInside(int w, int h, boolean proportional, boolean scale) {
		Rectangle2D r = getBounds(false, false);
		double sx = w / r.getWidth(), sy = h / r.getHeight();
		if (proportional)
			sx = sy = Math.min(sx, sy);
		if (!scale) {
			sx = Math.min(sx, 1);
			sy = Math.min(sy, 1);
		}
		double nw = r.getWidth() * sx, nh = r.getHeight() * sy;
		setTransform(new AffineTransform());
		setBounds(new Rectangle2D.Double((w - nw) / 2, (h - nh) / 2, nw, nh));
	}

	public void flipHorizontal(Rectangle2D r) {
		if (!isLocked())
			transform(new AffineTransform(-1, 0, 0, 1, 2 * r.getCenterX(), 0));
	}

	public void flipVertical(Rectangle2D r) {
		if (!isLocked())
			transform(new AffineTransform(1, 0, 0, -1, 0, 2 * r.getCenterY()));
	}

	//---------------------------------------------------------------------
	// Painting
	//---------------------------------------------------------------------

	public void paintMember(Graphics2D g, boolean restoreCompositeAfterPaint) {
		Rectangle2D r = getBounds(false, false);
		BufferedImage bi = null;
		if (!VALUE_RESOLUTION_QUALITY.equals(g.getRenderingHint(KEY_RESOLUTION)))
			bi = getPreview();
		if (bi == null)
			bi = getBufferedImage();
		if (bi == null)
			return;
		bi = applyRootImageFilter(bi);
		Object oldInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		if (VALUE_ANTIALIAS_IMAGES_OFF.equals(g.getRenderingHint(KEY_ANTIALIAS_IMAGES)))
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		paintImage(g, bi, r);
		if (oldInterpolation != null)
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
	}

	/**
	 * Returns the image drawn through the document's global filter (the chroma key of a whole
	 * animation), or the image itself when there is none or this image keys with its own filters.
	 */
	private BufferedImage applyRootImageFilter(BufferedImage bi) {
		ImageFilter[] root = getRootImageFilter();
		if (root == null || !root[0].isUsed())
			return bi;
		ImageFilter[] own = isFilterActive() ? getImageFilter() : null;
		for (int i = 0; own != null && i < own.length; i++) {
			if (own[i] instanceof Chromakey || own[i] instanceof MultiFilter)
				return bi;
		}
		if (rootFiltered == null || rootFilteredFrom[0] != bi || !root[0].equals(rootFilteredFrom[1])) {
			BufferedImage f = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = f.createGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			root[0].filter(f);
			try {
				rootFilteredFrom = new Object[] { bi, root[0].clone() };
			} catch (CloneNotSupportedException e) {
				rootFilteredFrom = new Object[] { bi, null };
			}
			rootFiltered = f;
		}
		return rootFiltered;
	}

	/** Draws the image into the rectangle. */
	protected void paintImage(Graphics2D g, BufferedImage bi, Rectangle2D r) {
		drawImage(g, bi, r, null);
	}

	//---------------------------------------------------------------------
	// XML and serialization
	//---------------------------------------------------------------------

	/** Writes the values, with the pixels as a PNG or JPEG resource. */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		super.outputXML(out, offset, rm);
		final BufferedImage bi = getBufferedImage();
		if (bi == null)
			return;
		final boolean jpeg = Boolean.TRUE.equals(getValue(JPEG_KEY)) && !ImageUtilities.isPartiallyTransparent(bi);
		String name = rm.addUniqueResource(jpeg ? "image.jpg" : "image.png", new ResourceWriter() {
			public void outputResource(OutputStream o) throws IOException {
				BufferedImage b = bi;
				if (jpeg) {
					b = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = b.createGraphics();
					g.drawImage(bi, 0, 0, null);
					g.dispose();
				}
				ImageIO.write(b, jpeg ? "jpg" : "png", o);
			}

			public boolean isComparable() {
				return true;
			}
		});
		out.println(offset + "<key>" + IMAGE_KEY + "</key>");
		out.println(offset + "<image>" + name + "</image>");
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedImage bi = getBufferedImage();
		if (bi != null)
			ImageIO.write(bi, "png", bytes);
		out.writeObject(bytes.toByteArray());
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		byte[] b = (byte[]) in.readObject();
		image = b.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(b));
		readObjectData(in);
	}
}
