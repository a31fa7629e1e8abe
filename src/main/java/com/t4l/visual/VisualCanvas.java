package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.html.HTMLExporter;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.slideshow.Slide;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * A page (or a frame of an animation): a rectangle with a background fill that holds the
 * members drawn on it. The canvases of a document are held by a VisualCanvasGroup.
 */
public class VisualCanvas extends VisualComponent implements Slide, HTMLExporter, Fillable, HasOptionalFill, BackgroundFillable {

	public static final long serialVersionUID = 1L;

	/** Whether a preview image is saved with every canvas, not only with a canvas document. */
	public static boolean ALWAYS_INCLUDE_PREVIEW = true;

	/** The longest side of a thumbnail made without a requested size. */
	public static int DEFAULT_THUMBNAIL_SIZE = 128;

	public static final String WIDTH_KEY = "width";
	public static final String HEIGHT_KEY = "height";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill on";
	public static final String GUIDES_KEY = "guides";
	public static final String GRID_SIZE_KEY = "grid size";
	public static final String GRID_COLOR_KEY = "grid color";
	public static final String GRID_VISIBLE_KEY = "grid visible";
	public static final String GRID_PERMANENT_KEY = "grid permanent";
	public static final String UNITS_KEY = "units";
	public static final String RESOLUTION_KEY = "resolution";
	public static final String CONSTRAIN_KEY = "constrain children";
	public static final String CADENCE_KEY = "cadence";
	public static final String TIMESCALE_KEY = "timescale";
	public static final String RULERS_VISIBLE_KEY = "rulers visible";
	static final String LAST_MODIFIED_KEY = "last modified";

	private transient Repaintable repaintable;
	private transient BufferedImage thumbnail;
	private transient boolean thumbnailValid = false;
	private transient long lastThumbnailMade = 0;

	public VisualCanvas(Color background, int width, int height) {
		this(background, width, height, false);
	}

	/**
	 * @param background the fill, or null for a transparent canvas.
	 * @param constrainChildren whether members are kept inside the canvas.
	 */
	public VisualCanvas(Color background, int width, int height, boolean constrainChildren) {
		setWidth(width);
		setHeight(height);
		if (background == null) {
			setFill(Color.white);
			setFillActive(false);
		} else {
			setFill(background);
		}
		if (constrainChildren)
			setConstrainingChildren(true);
	}

	/**
	 * Reads a canvas written by outputXML.
	 *
	 * @param keepPreview whether the saved preview image is kept as a value.
	 */
	public VisualCanvas(XMLTag tag, Hashtable resources, boolean keepPreview, FeedbackMonitor fm, Cancellable cancellable) {
		loadKeys(tag, resources);
		if (!keepPreview) {
			setValue("preview", null, true);
			setValue("large_preview", null, true);
		}
		boolean wasLocked = isLocked();
		setLocked(false);
		for (int i = 0; i < tag.getTagCount(); i++) {
			if ((fm != null && fm.isCancelled()) || (cancellable != null && cancellable.isCancelled()))
				throw new UserCancelledException();
			XMLTag child = tag.getTag(i);
			if (child.getName().equalsIgnoreCase("child")) {
				add(VisualMember.createVisualMember(child, resources, fm));
			}
		}
		setLocked(wasLocked);
	}

	protected VisualCanvas() {
	}

	public VisualCanvas(VisualCanvas c) {
		assign(c);
	}

	//---------------------------------------------------------------------
	// Tree
	//---------------------------------------------------------------------

	public String getXMLObjectType() {
		return "canvas";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean canAcceptChild(DocumentNode n) {
		return n instanceof VisualMember;
	}

	public DocumentNode cloneNode() {
		return new VisualCanvas(this);
	}

	/** Copies the values and copies of the members of another canvas. */
	public void assign(Object obj) {
		VisualCanvas c = (VisualCanvas) obj;
		assignComponent(c, true);
		clearThumbnails();
	}

	public void add(VisualMember m) {
		insert(m, getChildCount(), false);
	}

	/**
	 * @param keepInside whether the member is moved inside the canvas where it sticks out.
	 */
	public void add(VisualMember m, boolean keepInside) {
		insert(m, getChildCount(), keepInside);
	}

	public void insert(DocumentNode child, int index) {
		super.insert(child, index);
		clearThumbnails();
	}

	public void insert(DocumentNode child, int index, boolean keepInside) {
		insert(child, index);
		if (keepInside && child instanceof VisualMember) {
			VisualMember m = (VisualMember) child;
			Rectangle2D r = m.getBounds();
			double dx = 0, dy = 0;
			if (r.getMaxX() > getWidth())
				dx = getWidth() - r.getMaxX();
			if (r.getX() + dx < 0)
				dx = -r.getX();
			if (r.getMaxY() > getHeight())
				dy = getHeight() - r.getMaxY();
			if (r.getY() + dy < 0)
				dy = -r.getY();
			if (dx != 0 || dy != 0) {
				boolean wasLocked = m.isLocked();
				m.setLocked(false);
				m.translate(dx, dy);
				m.setLocked(wasLocked);
			}
		}
	}

	public void remove(DocumentNode node) {
		super.remove(node);
		clearThumbnails();
	}

	public void remove(int index) {
		super.remove(index);
		clearThumbnails();
	}

	public int getIndex(VisualMember m) {
		return getIndex((DocumentNode) m);
	}

	public VisualMember[] sortChildren(VisualMember[] m) {
		DocumentNode[] n = sortChildren((DocumentNode[]) m);
		VisualMember[] v = new VisualMember[n.length];
		System.arraycopy(n, 0, v, 0, n.length);
		return v;
	}

	/** The members on this canvas, bottom first. */
	public VisualMember[] getMembers() {
		VisualMember[] m = new VisualMember[getChildCount()];
		for (int i = 0; i < m.length; i++)
			m[i] = (VisualMember) getChildAt(i);
		return m;
	}

	/** The outermost canvas group holding this canvas, or null. */
	public VisualCanvasGroup getCanvasGroup() {
		VisualCanvasGroup group = null;
		for (DocumentNode n = getParent(); n != null; n = n.getParent()) {
			if (n instanceof VisualCanvasGroup)
				group = (VisualCanvasGroup) n;
		}
		return group;
	}

	public VisualCanvas getNextCanvas() {
		VisualCanvasGroup g = getCanvasGroup();
		return g == null ? null : g.getNextCanvas(this);
	}

	public VisualCanvas getPreviousCanvas() {
		VisualCanvasGroup g = getCanvasGroup();
		return g == null ? null : g.getPreviousCanvas(this);
	}

	//---------------------------------------------------------------------
	// Size
	//---------------------------------------------------------------------

	public int getWidth() {
		Number n = (Number) getValue(WIDTH_KEY);
		return n == null ? 0 : n.intValue();
	}

	public int getHeight() {
		Number n = (Number) getValue(HEIGHT_KEY);
		return n == null ? 0 : n.intValue();
	}

	public void setWidth(int w) {
		if (setValue(WIDTH_KEY, new Integer(w)))
			clearThumbnails();
	}

	public void setHeight(int h) {
		if (setValue(HEIGHT_KEY, new Integer(h)))
			clearThumbnails();
	}

	public Rectangle getRectangle() {
		return new Rectangle(0, 0, getWidth(), getHeight());
	}

	public Rectangle2D getBounds() {
		return new Rectangle2D.Double(0, 0, getWidth(), getHeight());
	}

	public Shape getOutline(boolean includeStroke) {
		return getBounds();
	}

	/** Moves the members to the center of the canvas. */
	public void center(VisualMember m) {
		Rectangle2D r = m.getBounds();
		m.translate(getWidth() / 2.0 - r.getCenterX(), getHeight() / 2.0 - r.getCenterY());
	}

	/** Transforms every member, for example to fit the contents to a new canvas size. */
	public void transformContents(AffineTransform t) {
		for (int i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			boolean wasLocked = m.isLocked();
			m.setLocked(false);
			m.transform(t);
			if (m instanceof Fillable) {
				Fillable f = (Fillable) m;
				if (!(m instanceof com.t4l.awt.HasMultipleFills))
					f.setFill(transformPaint(f.getFill(), m.getBounds(), t));
			}
			m.setLocked(wasLocked);
		}
		clearThumbnails();
	}

	/**
	 * Turns the members of this canvas into one member: the only member, or a group of all of
	 * them. The members leave the canvas.
	 *
	 * @param includeBackground whether an active background becomes a rectangle at the bottom.
	 * @return the member, or null if the canvas holds nothing.
	 */
	public VisualMember convertToVisualMember(boolean includeBackground) {
		Vector v = new Vector();
		if (includeBackground && isFillActive() && !(getFill() instanceof Color && ((Color) getFill()).getAlpha() == 0)) {
			VisualShape s = new VisualShape(getBounds(), true);
			s.setFill(getFill());
			s.setFillActive(true);
			s.setStrokeActive(false);
			s.setName(getName());
			v.add(s);
		}
		VisualMember[] m = getMembers();
		for (int i = 0; i < m.length; i++) {
			m[i].removeFromParent();
			v.add(m[i]);
		}
		if (v.size() == 0)
			return null;
		if (v.size() == 1)
			return (VisualMember) v.get(0);
		VisualGroup g = VisualGroup.createGroup(v.toArray());
		g.setName(getName());
		return g;
	}

	//---------------------------------------------------------------------
	// Fill
	//---------------------------------------------------------------------

	public Paint getFill() {
		Paint p = (Paint) getValue(FILL_KEY);
		return p == null ? Color.white : p;
	}

	public void setFill(Paint p) {
		if (setValue(FILL_KEY, p))
			clearThumbnails();
	}

	public boolean isFillActive() {
		Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);
		return b == null || b.booleanValue();
	}

	public void setFillActive(boolean b) {
		if (setValue(FILL_ACTIVE_KEY, b ? null : Boolean.FALSE))
			clearThumbnails();
	}

	public Color getBackgroundFill() {
		Paint p = getFill();
		return p instanceof Color ? (Color) p : Color.white;
	}

	public void setBackgroundFill(Color c) {
		setFill(c);
	}

	public boolean isBackgroundFillActive() {
		return isFillActive();
	}

	public void setBackgroundFillActive(boolean b) {
		setFillActive(b);
	}

	//---------------------------------------------------------------------
	// Grid, guides and rulers
	//---------------------------------------------------------------------

	public Guides getGuides() {
		Guides g = (Guides) getValue(GUIDES_KEY);
		if (g == null) {
			g = new Guides();
			g.setGrid(getGridSize(), getResolution());
			setValue(GUIDES_KEY, g, true);
		}
		return g;
	}

	public MeasuredDimension2D getGridSize() {
		MeasuredDimension2D d = (MeasuredDimension2D) getValue(GRID_SIZE_KEY);
		return d == null ? new MeasuredDimension2D(20, 20, getUnits()) : d;
	}

	public void setGridSize(MeasuredDimension2D d) {
		setValue(GRID_SIZE_KEY, d);
	}

	public Color getGridColor() {
		return (Color) getValue(GRID_COLOR_KEY);
	}

	public void setGridColor(Color c) {
		setValue(GRID_COLOR_KEY, c);
	}

	public boolean isGridVisible() {
		return Boolean.TRUE.equals(getValue(GRID_VISIBLE_KEY));
	}

	public void setGridVisible(boolean b) {
		setValue(GRID_VISIBLE_KEY, b ? Boolean.TRUE : null);
	}

	public boolean isGridPermanent() {
		return Boolean.TRUE.equals(getValue(GRID_PERMANENT_KEY));
	}

	public void setGridPermanent(boolean b) {
		setValue(GRID_PERMANENT_KEY, b ? Boolean.TRUE : null);
	}

	public int getUnits() {
		Number n = (Number) getValue(UNITS_KEY);
		return n == null ? 0 : n.intValue();
	}

	public void setUnits(int units) {
		setValue(UNITS_KEY, new Integer(units));
	}

	/** The resolution in pixels per inch (72 unless set). */
	public double getResolution() {
		Number n = (Number) getValue(RESOLUTION_KEY);
		return n == null ? 72 : n.doubleValue();
	}

	public void setResolution(double d) {
		setValue(RESOLUTION_KEY, new Double(d));
	}

	public void setRulersVisible(boolean b) {
		setValue(RULERS_VISIBLE_KEY, Boolean.valueOf(b), true);
	}

	public boolean isConstrainingChildren() {
		return Boolean.TRUE.equals(getValue(CONSTRAIN_KEY));
	}

	public void setConstrainingChildren(boolean b) {
		setValue(CONSTRAIN_KEY, b ? Boolean.TRUE : null);
	}

	//---------------------------------------------------------------------
	// Timing (frames)
	//---------------------------------------------------------------------

	public void setCadence(int ticks) {
		setValue(CADENCE_KEY, new Integer(ticks));
	}

	public int getCadence() {
		Number n = (Number) getValue(CADENCE_KEY);
		return n == null ? 300 : n.intValue();
	}

	public void setTimeScale(int ticksPerSecond) {
		setValue(TIMESCALE_KEY, new Integer(ticksPerSecond));
	}

	public int getTimeScale() {
		Number n = (Number) getValue(TIMESCALE_KEY);
		return n == null || n.intValue() <= 0 ? 600 : n.intValue();
	}

	/** How long this canvas is shown, in seconds: the cadence over the time scale. */
	public double getDuration() {
		return ((double) getCadence()) / getTimeScale();
	}

	public long getLastModifiedTime() {
		Number n = (Number) getTransientValue(LAST_MODIFIED_KEY);
		return n == null ? 0 : n.longValue();
	}

	public void setLastModifiedTime(long t) {
		setTransientValue(LAST_MODIFIED_KEY, new Long(t), true);
		clearThumbnails();
	}

	//---------------------------------------------------------------------
	// Painting
	//---------------------------------------------------------------------

	public Repaintable getRepaintable() {
		return repaintable;
	}

	public void setRepaintable(Repaintable r) {
		repaintable = r;
	}

	public void paint(Graphics g, boolean topleft) {
		paint((Graphics2D) g, topleft, true);
	}

	public void paint(Graphics2D g, boolean topleft) {
		paint(g, topleft, true);
	}

	/**
	 * Paints the background and, if asked, the members.
	 */
	public void paint(Graphics2D g, boolean topleft, boolean includeMembers) {
		Graphics2D g2 = (Graphics2D) g.create();
		if (g2.getRenderingHint(KEY_INCLUDE_CONTROLS) == null)
			g2.setRenderingHint(KEY_INCLUDE_CONTROLS, VALUE_INCLUDE_CONTROLS_FALSE);
		Rectangle r = getRectangle();
		if (isFillActive()) {
			g2.setPaint(getFill());
			g2.fill(r);
		}
		if (includeMembers) {
			g2.clip(r);
			for (int i = 0; i < getChildCount(); i++) {
				Graphics2D g3 = (Graphics2D) g2.create();
				((VisualMember) getChildAt(i)).paint(g3, false, true, false);
				g3.dispose();
			}
		}
		g2.dispose();
	}

	/** Paints this canvas stretched over the whole image. */
	public void paint(BufferedImage bi) {
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(qualityHints);
		if (getWidth() > 0 && getHeight() > 0)
			g.scale(((double) bi.getWidth()) / getWidth(), ((double) bi.getHeight()) / getHeight());
		paint(g, true, true);
		g.dispose();
	}

	//---------------------------------------------------------------------
	// Thumbnails
	//---------------------------------------------------------------------

	/** Drops the thumbnail, so the next one is rendered again; the last one stays available. */
	public void clearThumbnails() {
		thumbnailValid = false;
		needsToCache = true;
	}

	public boolean hasThumbnail() {
		return thumbnailValid && thumbnail != null;
	}

	public long getLastThumbnailMade() {
		return lastThumbnailMade;
	}

	private Dimension getThumbnailSize(Dimension size) {
		if (size != null)
			return size;
		int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
		double k = ((double) DEFAULT_THUMBNAIL_SIZE) / Math.max(w, h);
		return new Dimension(Math.max(1, (int) (w * k + .5)), Math.max(1, (int) (h * k + .5)));
	}

	public BufferedImage getThumbnail(BufferedImage dest, Dimension size, boolean forceRender) {
		return getThumbnail(dest, size, forceRender, null);
	}

	/**
	 * Returns a thumbnail of the canvas of the given size (a default size if null). The image
	 * is the caller's; it may return it to the factory (or ImageUtilities) once drawn.
	 *
	 * @param dest an image to draw into, or null.
	 * @param forceRender whether the canvas is rendered again even if a thumbnail is current.
	 */
	public BufferedImage getThumbnail(BufferedImage dest, Dimension size, boolean forceRender, ImageFactory factory) {
		size = getThumbnailSize(size);
		if (forceRender || !hasThumbnail() || thumbnail.getWidth() != size.width || thumbnail.getHeight() != size.height) {
			BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			boolean wasCached = isCached();
			if (wasCached)
				uncache();
			paint(bi);
			if (wasCached)
				cache();
			thumbnail = bi;
			thumbnailValid = true;
			lastThumbnailMade = System.currentTimeMillis();
		}
		return copy(thumbnail, dest, size, factory);
	}

	/**
	 * Returns the last thumbnail made, even if the canvas changed since, scaled to the size; or
	 * an empty image if none was made.
	 */
	public BufferedImage getLastThumbnail(BufferedImage dest, Dimension size, boolean forceRender, ImageFactory factory) {
		if (forceRender || thumbnail == null)
			return getThumbnail(dest, size, forceRender, factory);
		return copy(thumbnail, dest, getThumbnailSize(size), factory);
	}

	private static BufferedImage copy(BufferedImage src, BufferedImage dest, Dimension size, ImageFactory factory) {
		if (dest == null || dest.getWidth() != size.width || dest.getHeight() != size.height) {
			dest = factory != null ? factory.checkoutImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB, true)
					: ImageUtilities.checkoutImage(size.width, size.height);
		}
		Graphics2D g = dest.createGraphics();
		g.setComposite(java.awt.AlphaComposite.Src);
		g.setRenderingHints(qualityHints);
		g.drawImage(src, 0, 0, size.width, size.height, null);
		g.dispose();
		return dest;
	}

	/** The thumbnail as it is now, to be given back with setThumbnailState. */
	public Object getThumbnailState() {
		return new Object[] { thumbnail, Boolean.valueOf(thumbnailValid), new Long(lastThumbnailMade) };
	}

	public void setThumbnailState(Object state) {
		if (!(state instanceof Object[]))
			return;
		Object[] s = (Object[]) state;
		thumbnail = (BufferedImage) s[0];
		thumbnailValid = ((Boolean) s[1]).booleanValue();
		lastThumbnailMade = ((Long) s[2]).longValue();
	}

	//---------------------------------------------------------------------
	// Slide
	//---------------------------------------------------------------------

	public long getSlideHashCode() {
		return getID();
	}

	public AudioEntry getAudioEntry() {
		return (AudioEntry) getValue(AudioUtilities.KEY_AUDIO);
	}

	//---------------------------------------------------------------------
	// XML
	//---------------------------------------------------------------------

	/**
	 * Writes the canvas and its members; a preview image goes with it when it is the document
	 * or when ALWAYS_INCLUDE_PREVIEW is set.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		trimProperties();
		super.outputXML(out, offset, rm);
		if ((ALWAYS_INCLUDE_PREVIEW || getParent() == null) && getWidth() > 0 && getHeight() > 0) {
			final BufferedImage preview = getThumbnail(null, null, false);
			String name = rm.addUniqueResource("preview.png", new ResourceWriter() {
				public void outputResource(OutputStream o) throws IOException {
					ImageIO.write(preview, "png", o);
				}

				public boolean isComparable() {
					return true;
				}
			});
			out.println(offset + "<key>preview</key>");
			out.println(offset + "<image>" + name + "</image>");
		}
	}

	//---------------------------------------------------------------------
	// HTML
	//---------------------------------------------------------------------

	/**
	 * Writes the page: a block the size of the canvas with its background, holding the members.
	 *
	 * @param size the size the page is shown at, or null for the canvas size (times the canvas
	 * scale the page may store under KEY_CANVAS_SCALE).
	 */
	public void exportHTML(BufferedWriter out, String indent, ResourceManager rm, StyleSheetManager style, Dimension size) throws IOException {
		if (size == null) {
			double scale = 1;
			Object s = getValue(KEY_CANVAS_SCALE, true);
			if (s instanceof Number)
				scale = ((Number) s).doubleValue();
			size = new Dimension((int) (getWidth() * scale + .5), (int) (getHeight() * scale + .5));
		}
		final String lf = "\r\n";
		StringBuffer css = new StringBuffer("position:relative; overflow:hidden; width:" + size.width + "px; height:" + size.height + "px;");
		if (isFillActive()) {
			Paint fill = getFill();
			if (fill instanceof Color) {
				if (((Color) fill).getAlpha() > 0)
					css.append(" background-color:#" + MiscAWT.RGBtoHex((Color) fill) + ";");
			} else {
				final Dimension d = size;
				String name = rm.addUniqueResource("background.png", new ResourceWriter() {
					public void outputResource(OutputStream o) throws IOException {
						BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = bi.createGraphics();
						g.scale(((double) d.width) / getWidth(), ((double) d.height) / getHeight());
						paint(g, true, false);
						g.dispose();
						ImageIO.write(bi, "png", o);
					}

					public boolean isComparable() {
						return true;
					}
				});
				css.append(" background-image:url(" + name + ");");
			}
		}
		out.write(indent + "<div id=\"canvas." + getID() + "\" style=\"" + css + "\">" + lf);
		for (int i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			if (!m.isVisible())
				continue;
			m.exportHTML(out, indent + "\t", rm, style, size);
		}
		out.write(indent + "</div>" + lf);
		out.flush();
	}

	//---------------------------------------------------------------------
	// Serialization
	//---------------------------------------------------------------------

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
		needsToCache = true;
	}
}
