package com.t4l.visual;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.doc.Assignable;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.html.Links;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * The base of everything that can be drawn in a document: the canvases (pages and frames) and
 * the members placed on them.
 * <p>
 * It holds what canvases and members share: the link, the focus and dirty states, the cached
 * state, the rendering hints that steer painting, and the helpers that keep large images out of
 * memory while a component is cached.
 */
public abstract class VisualComponent extends DocumentNode implements Paintable, HasBounds, Assignable, Serializable {

	public static final long serialVersionUID = 1L;

	/** A rendering hint key of these components. */
	static class Key extends RenderingHints.Key {
		final String name;

		Key(int id, String name) {
			super(id);
			this.name = name;
		}

		public boolean isCompatibleValue(Object val) {
			return val instanceof Boolean || val instanceof String && ((String) val).startsWith(name);
		}

		public String toString() {
			return name;
		}
	}

	/** Whether selection handles, carets and other controls are painted. */
	public static final RenderingHints.Key KEY_INCLUDE_CONTROLS = new Key(8101, "include controls");
	public static final Object VALUE_INCLUDE_CONTROLS_TRUE = Boolean.TRUE;
	public static final Object VALUE_INCLUDE_CONTROLS_FALSE = Boolean.FALSE;

	/** Whether the document is being played back rather than edited. */
	public static final RenderingHints.Key KEY_PLAYBACK_MODE = new Key(8102, "playback mode");
	public static final Object VALUE_PLAYBACK_MODE_TRUE = "playback mode: true";
	public static final Object VALUE_PLAYBACK_MODE_FALSE = "playback mode: false";

	/** Which members are painted: all of them, or only the selected ones. */
	public static final RenderingHints.Key KEY_RENDER_OBJECTS = new Key(8103, "render objects");
	public static final Object VALUE_RENDER_ALL_OBJECTS = "render objects: all";
	public static final Object VALUE_RENDER_SELECTED_OBJECTS = "render objects: selected";

	/** Whether controls are scaled with the drawing (printing) or keep their screen size. */
	public static final RenderingHints.Key KEY_RENDER_SCALED_CONTROLS = new Key(8104, "render scaled controls");
	public static final Object VALUE_RENDER_SCALED_CONTROLS_TRUE = "render scaled controls: true";
	public static final Object VALUE_RENDER_SCALED_CONTROLS_FALSE = "render scaled controls: false";

	/** Whether images are drawn from their full resolution (printing) or from screen previews. */
	public static final RenderingHints.Key KEY_RESOLUTION = new Key(8105, "resolution");
	public static final Object VALUE_RESOLUTION_SCREEN = "resolution: screen";
	public static final Object VALUE_RESOLUTION_QUALITY = "resolution: quality";

	/** Rendering hints for the best looking output. */
	public static final RenderingHints qualityHints = getRenderingHints(true);

	/** The key of the link value. */
	public static final String LINK_KEY = "link";

	static final String FOCUSED_KEY = "focused";

	static final String SUPPORTS_PREVIEW_KEY = "supports preview";

	/**
	 * Set when something changed that a cached rendering (shadow, filter, thumbnail) depends on,
	 * so the caching pass knows this component needs work.
	 */
	public transient boolean needsToCache = true;

	private transient boolean cached = false;

	public VisualComponent() {
	}

	/**
	 * Returns rendering hints for quality (antialiased, bicubic) or for speed.
	 */
	public static RenderingHints getRenderingHints(boolean quality) {
		RenderingHints h = new RenderingHints(null);
		if (quality) {
			h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		} else {
			h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		}
		return h;
	}

	/** The outline of this component in document coordinates. */
	public abstract Shape getOutline(boolean includeStroke);

	public abstract Rectangle2D getBounds();

	public abstract void paint(Graphics g, boolean topleft);

	public Point2D getCenter() {
		Rectangle2D r = getBounds();
		return new Point2D.Double(r.getCenterX(), r.getCenterY());
	}

	/** Whether the point (in document coordinates) lies inside the outline. */
	public boolean contains(Point2D p) {
		Shape s = getOutline(true);
		return s != null && s.contains(p);
	}

	/** Returns what shows this component's canvas on screen, or null. */
	public com.t4l.awt.Repaintable getRepaintable() {
		VisualCanvas c = getCanvas();
		return c == null || c == this ? null : c.getRepaintable();
	}

	/** Returns the canvas this component is (or lies on), or null. */
	public VisualCanvas getCanvas() {
		DocumentNode n = this;
		while (n != null && !(n instanceof VisualCanvas)) {
			n = n.getParent();
		}
		return (VisualCanvas) n;
	}

	//---------------------------------------------------------------------
	// Values
	//---------------------------------------------------------------------

	/**
	 * A locked component refuses changes of its values, except of the lock itself.
	 */
	public boolean setValue(String key, Object obj) {
		return setValue(key, obj, false);
	}

	/**
	 * Sets a value, even on a locked component if ignoreLock is set.
	 *
	 * @return whether the value changed.
	 */
	public boolean setValue(String key, Object obj, boolean ignoreLock) {
		if (!ignoreLock && isLocked() && !LOCKED_KEY.equalsIgnoreCase(key)) {
			return false;
		}
		boolean changed = super.setValue(key, obj);
		if (changed) {
			needsToCache = true;
		}
		return changed;
	}

	public boolean setValue(String key, Boolean b) {
		return setValue(key, (Object) b);
	}

	public float getFloatValue(String key, float defaultValue, boolean consultDocument) {
		return super.getFloatValue(key, defaultValue, consultDocument);
	}

	public void setLocked(Boolean b) {
		setLocked(b != null && b.booleanValue());
	}

	/**
	 * Removes values that only repeat their defaults, so they are not saved.
	 */
	public void trimProperties() {
		if (getValue(LINK_KEY) != null && "".equals(getValue(LINK_KEY)))
			setValue(LINK_KEY, null, true);
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof VisualComponent)
				((VisualComponent) getChildAt(i)).trimProperties();
		}
	}

	/**
	 * Copies the values (and, if asked, copies of the children) of another component into this
	 * one.
	 */
	public void assignComponent(VisualComponent c, boolean cloneChildren) {
		boolean wasLocked = c.isLocked();
		assignValues(c);
		setLocked(false);
		if (cloneChildren) {
			removeAll();
			for (int i = 0; i < c.getChildCount(); i++) {
				insert(c.getChildAt(i).cloneNode(), i);
			}
		}
		setLocked(wasLocked);
		needsToCache = true;
	}

	//---------------------------------------------------------------------
	// Links
	//---------------------------------------------------------------------

	/**
	 * Returns the link of this component: a canvas (stored as its ID), a navigation type, a web
	 * or mail address, a File, or null.
	 */
	public Object getLink() {
		Object link = getValue(LINK_KEY);
		if (link instanceof Number) {
			return getDocument().getObjectID(((Number) link).longValue());
		}
		if (link instanceof String && ((String) link).length() == 0)
			return null;
		return link;
	}

	/** Returns the link at the given point, or null if the point misses this component. */
	public Object getLink(Point2D p) {
		if (!contains(p))
			return null;
		return getLink();
	}

	public String getLinkType() {
		return Links.getLinkType(getValue(LINK_KEY));
	}

	public String getLinkType(Point2D p) {
		return Links.getLinkType(getLink(p));
	}

	public void setLink(Object link) {
		setValue(LINK_KEY, link);
	}

	public void setLink(Long id) {
		setValue(LINK_KEY, id);
	}

	public void setLink(VisualCanvas canvas) {
		setValue(LINK_KEY, canvas);
	}

	/**
	 * A navigation type becomes the link; an empty type removes the link. Other types need a
	 * target and are set through setLink.
	 */
	public void setLinkType(String type) {
		if (type == null || type.length() == 0) {
			setLink((Object) null);
		} else if (Links.isNavigationLinkType(type)) {
			setLink((Object) type);
		}
	}

	//---------------------------------------------------------------------
	// States
	//---------------------------------------------------------------------

	public boolean isFocused() {
		return Boolean.TRUE.equals(getTransientValue(FOCUSED_KEY));
	}

	public void setFocused(boolean b) {
		setTransientValue(FOCUSED_KEY, b ? Boolean.TRUE : null, true);
	}

	public boolean isDirty() {
		return Boolean.TRUE.equals(getTransientValue("dirty"));
	}

	public void setDirty(boolean b) {
		setTransientValue("dirty", b ? Boolean.TRUE : Boolean.FALSE, true);
		if (b)
			needsToCache = true;
	}

	/** Whether a picture of this component is saved with it as preview.png (snippets, buttons). */
	public boolean supportsPreview() {
		return Boolean.TRUE.equals(getTransientValue(SUPPORTS_PREVIEW_KEY));
	}

	public void setSupportsPreview(boolean b) {
		setTransientValue(SUPPORTS_PREVIEW_KEY, b ? Boolean.TRUE : null, true);
	}

	/**
	 * Writes the component; a member whose preview is switched on also writes a picture of itself
	 * as preview.png, which the library and the file lists show.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		super.outputXML(out, offset, rm);
		if (supportsPreview() && this instanceof VisualMember) {
			final BufferedImage preview = MiscAWT.paint(new Object[] { this }, null, false, false, true);
			if (preview == null)
				return;
			rm.addUniqueResource("preview.png", new ResourceWriter() {
				public void outputResource(OutputStream o) throws IOException {
					ImageIO.write(preview, "png", o);
				}

				public boolean isComparable() {
					return true;
				}
			});
		}
	}

	public boolean isCached() {
		return cached;
	}

	/**
	 * Releases large resources this component can rebuild; the children are cached too.
	 */
	public void cache() {
		cached = true;
		super.cache();
	}

	public void uncache() {
		cached = false;
		super.uncache();
	}

	/** Whether the graphics paint behind what they hold (a DST_OVER composite). */
	public boolean isUsingDestOverComposite(Graphics g) {
		Composite c = ((Graphics2D) g).getComposite();
		return c instanceof AlphaComposite && ((AlphaComposite) c).getRule() == AlphaComposite.DST_OVER;
	}

	//---------------------------------------------------------------------
	// Image caching
	//---------------------------------------------------------------------

	/**
	 * Writes the image to a temporary file and returns it. The file of an earlier call with the
	 * same transient key is reused.
	 *
	 * @param name a name for the image, used in messages.
	 * @param key the transient key under which the caller keeps the file's path.
	 */
	public File cache(BufferedImage image, String name, String key) throws IOException {
		String path = (String) getTransientValue(key);
		File file = path == null ? null : new File(path);
		if (file == null || !file.exists()) {
			file = MiscAWT.cache(image);
		} else {
			MiscAWT.cache(image, file);
		}
		return file;
	}

	/**
	 * Writes the image to a temporary file and keeps the path under the transient key, so that
	 * uncache(BufferedImage, key) can read it back.
	 */
	public void cache(BufferedImage image, String key) {
		if (image == null)
			return;
		try {
			File file = cache(image, key, key);
			setTransientValue(key, file.getAbsolutePath(), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads an image written under the transient key.
	 *
	 * @param dest an image of the same size to read into, or null.
	 * @return the image, or null if nothing was cached under the key.
	 */
	public BufferedImage uncache(BufferedImage dest, String key) throws IOException {
		Object path = getTransientValue(key);
		if (path == null)
			return null;
		File file = path instanceof File ? (File) path : new File(path.toString());
		if (!file.exists())
			return null;
		return MiscAWT.uncache(dest, file, key);
	}

	//---------------------------------------------------------------------
	// Painting helpers
	//---------------------------------------------------------------------

	/**
	 * Draws the whole image stretched into the rectangle.
	 */
	public static void drawImage(Graphics2D g, BufferedImage image, Rectangle2D r, ImageObserver observer) {
		if (image == null || r == null)
			return;
		AffineTransform t = AffineTransform.getTranslateInstance(r.getX(), r.getY());
		t.scale(r.getWidth() / image.getWidth(), r.getHeight() / image.getHeight());
		g.drawImage(image, t, observer);
	}

	/** Returns the paint mirrored left to right within the rectangle. */
	public static Paint flipPaintHorizontal(Paint p, Rectangle2D r) {
		return transformPaint(p, r, new AffineTransform(-1, 0, 0, 1, 2 * r.getCenterX(), 0));
	}

	/** Returns the paint mirrored top to bottom within the rectangle. */
	public static Paint flipPaintVertical(Paint p, Rectangle2D r) {
		return transformPaint(p, r, new AffineTransform(1, 0, 0, -1, 0, 2 * r.getCenterY()));
	}

	/**
	 * Returns the paint with its geometry (gradient points, texture anchor) transformed. The
	 * rectangle is the area the paint fills; plain colors are returned as they are.
	 */
	public static Paint transformPaint(Paint p, Rectangle2D r, AffineTransform t) {
		if (p instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) p;
			Point2D p1 = t.transform(g.getPoint1(), null);
			Point2D p2 = t.transform(g.getPoint2(), null);
			return new GradientPaint(p1, g.getColor1(), p2, g.getColor2(), g.isCyclic());
		} else if (p instanceof TexturePaint) {
			TexturePaint tp = (TexturePaint) p;
			Rectangle2D anchor = t.createTransformedShape(tp.getAnchorRect()).getBounds2D();
			BufferedImage image = tp.getImage();
			if (t.getScaleX() < 0 || t.getScaleY() < 0) {
				BufferedImage flipped = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = flipped.createGraphics();
				AffineTransform ft = new AffineTransform();
				if (t.getScaleX() < 0) {
					ft.translate(image.getWidth(), 0);
					ft.scale(-1, 1);
				}
				if (t.getScaleY() < 0) {
					ft.translate(0, image.getHeight());
					ft.scale(1, -1);
				}
				g.drawImage(image, ft, null);
				g.dispose();
				image = flipped;
			}
			Paint result = new TexturePaint(image, anchor);
			if (p instanceof com.t4l.awt.CachingTexturePaint)
				result = new com.t4l.awt.CachingTexturePaint(image, anchor);
			return result;
		} else if (p instanceof Color || p == null) {
			return p;
		}
		// Other paints keep their geometry but move with the rectangle's center.
		Point2D c = new Point2D.Double(r.getCenterX(), r.getCenterY());
		Point2D c2 = t.transform(c, null);
		return MiscAWT.translate(p, c2.getX() - c.getX(), c2.getY() - c.getY());
	}

	//---------------------------------------------------------------------
	// Reading
	//---------------------------------------------------------------------

	/**
	 * Reads the components of a document: the canvases of a chapter, a single canvas, or a single
	 * member.
	 *
	 * @param tag the document tag, or a tag holding it.
	 * @return the components read, or null if the tag holds no document.
	 */
	public static VisualComponent[] createVisualComponent(XMLTag tag, Hashtable resources, boolean keepPreview, FeedbackMonitor fm) {
		if (tag == null)
			return null;
		XMLTag document = tag;
		if (document.getTag("type") == null)
			document = tag.getTag("document");
		if (document == null || document.getTag("type") == null)
			return null;
		String type = document.getTag("type").getValue().trim();
		if (type.equalsIgnoreCase("chapter")) {
			VisualCanvasGroup g = new VisualCanvasGroup(document, resources, null, keepPreview, fm, null);
			VisualCanvas[] c = g.getCanvases();
			g.removeAll();
			Vector v = new Vector();
			for (int i = 0; i < c.length; i++) {
				if (c[i].getParent() != null)
					c[i].removeFromParent();
				v.add(c[i]);
			}
			return (VisualComponent[]) v.toArray(new VisualComponent[v.size()]);
		} else if (type.equalsIgnoreCase("canvas")) {
			return new VisualComponent[] { new VisualCanvas(document, resources, keepPreview, fm, null) };
		} else if (VisualMember.supportsXMLType(type)) {
			return new VisualComponent[] { VisualMember.createVisualMember(document, resources, fm) };
		}
		throw new IllegalArgumentException("Unsupported document type: \"" + type + "\"");
	}
}
