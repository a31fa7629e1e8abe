package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * The pages of a document (or the frames of an animation), in order. In documents that allow
 * it, a group can also hold groups of canvases; the canvases are then numbered across all the
 * groups.
 */
public class VisualCanvasGroup extends DocumentNode implements Serializable, TimelineTrack {

	public static final long serialVersionUID = 1L;

	static final String NESTED_GROUPS_KEY = "nested groups";

	/**
	 * @param allowsNestedGroups whether this group can hold other groups as well as canvases.
	 */
	public VisualCanvasGroup(boolean allowsNestedGroups) {
		if (allowsNestedGroups)
			setValue(NESTED_GROUPS_KEY, Boolean.TRUE);
	}

	/**
	 * Makes a canvas, holding one image, for every frame of the animation.
	 *
	 * @param size the size of the canvases, or null for the size of the animation.
	 * @param sourceArea the part of the animation shown, or null for all of it.
	 * @param background the color the frames are painted on, or null for transparent frames.
	 * @param cache whether each canvas is cached once it is made.
	 */
	public VisualCanvasGroup(Animation animation, FeedbackMonitor fm, Dimension size, Rectangle2D sourceArea, Color background, boolean cache) {
		this(true);
		if (size == null)
			size = new Dimension(animation.getWidth(), animation.getHeight());
		if (sourceArea == null)
			sourceArea = new Rectangle2D.Double(0, 0, animation.getWidth(), animation.getHeight());
		setName(animation.getName());
		int frames = animation.getFrameCount();
		int timescale = animation.getPreferredTimeScale();
		if (fm != null) {
			fm.setIndeterminate(false);
			fm.setMaximum(frames);
		}
		for (int i = 0; i < frames; i++) {
			if (fm != null) {
				if (fm.isCancelled())
					throw new UserCancelledException();
				fm.setProgress(i);
			}
			BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			if (background != null) {
				g.setColor(background);
				g.fillRect(0, 0, size.width, size.height);
			}
			g.setRenderingHints(VisualComponent.qualityHints);
			g.scale(size.width / sourceArea.getWidth(), size.height / sourceArea.getHeight());
			g.translate(-sourceArea.getX(), -sourceArea.getY());
			animation.paint(g, i);
			g.dispose();

			VisualCanvas c = new VisualCanvas(background, size.width, size.height);
			c.setName(animation.getName() + " " + (i + 1));
			c.setTimeScale(timescale);
			c.setCadence(animation.getFrameLength(i, timescale));
			c.add(new VisualImage(bi, background != null), false);
			add(c);
			if (cache)
				c.cache();
		}
	}

	/**
	 * Reads a group written by outputXML.
	 *
	 * @param thumbnailSize if not null, a thumbnail of this size is made for each canvas, which
	 * is then cached.
	 * @param keepPreview whether the saved preview images are kept.
	 */
	public VisualCanvasGroup(XMLTag tag, Hashtable resources, Dimension thumbnailSize, boolean keepPreview, FeedbackMonitor fm, Cancellable cancellable) {
		loadKeys(tag, resources);
		for (int i = 0; i < tag.getTagCount(); i++) {
			if ((fm != null && fm.isCancelled()) || (cancellable != null && cancellable.isCancelled()))
				throw new UserCancelledException();
			XMLTag child = tag.getTag(i);
			if (!child.getName().equalsIgnoreCase("child"))
				continue;
			XMLTag type = child.getTag("type");
			if (type != null && type.getValue().trim().equalsIgnoreCase("chapter")) {
				add(new VisualCanvasGroup(child, resources, thumbnailSize, keepPreview, fm, cancellable));
			} else {
				VisualCanvas c = new VisualCanvas(child, resources, keepPreview, fm, cancellable);
				add(c);
				if (thumbnailSize != null) {
					ImageUtilities.checkinImage(c.getThumbnail(null, thumbnailSize, false));
					c.cache();
				}
			}
		}
	}

	public VisualCanvasGroup(VisualCanvasGroup g) {
		assign(g, true);
	}

	//---------------------------------------------------------------------
	// Tree
	//---------------------------------------------------------------------

	public String getXMLObjectType() {
		return "chapter";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean allowsNestedGroups() {
		return Boolean.TRUE.equals(getValue(NESTED_GROUPS_KEY));
	}

	public boolean canAcceptChild(DocumentNode n) {
		return n instanceof VisualCanvas || (n instanceof VisualCanvasGroup && allowsNestedGroups());
	}

	public DocumentNode cloneNode() {
		return new VisualCanvasGroup(this);
	}

	public void assign(VisualCanvasGroup g) {
		assign(g, true);
	}

	/**
	 * Takes on the values and the canvases of another group: copies of them, or with
	 * cloneChildren false the canvases themselves, which are moved here.
	 */
	public void assign(VisualCanvasGroup g, boolean cloneChildren) {
		assignValues(g);
		removeAll();
		DocumentNode[] c = g.getChildArray();
		for (int i = 0; i < c.length; i++) {
			if (cloneChildren) {
				add(c[i].cloneNode());
			} else {
				c[i].removeFromParent();
				add(c[i]);
			}
		}
	}

	public void updateLocale(Locale l) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).updateLocale(l);
	}

	//---------------------------------------------------------------------
	// Canvases
	//---------------------------------------------------------------------

	/** All the canvases, in order, including those of nested groups. */
	public VisualCanvas[] getCanvases() {
		Vector v = new Vector();
		collect(this, v);
		return (VisualCanvas[]) v.toArray(new VisualCanvas[v.size()]);
	}

	private static void collect(DocumentNode n, Vector v) {
		for (int i = 0; i < n.getChildCount(); i++) {
			DocumentNode c = n.getChildAt(i);
			if (c instanceof VisualCanvas)
				v.add(c);
			else if (c instanceof VisualCanvasGroup)
				collect(c, v);
		}
	}

	public VisualCanvas[] getAllCanvases() {
		return getCanvases();
	}

	public Iterator getCanvasIterator() {
		Vector v = new Vector();
		collect(this, v);
		return v.iterator();
	}

	public int getCanvasCount() {
		return getCanvases().length;
	}

	/** The canvas at the index, counted across nested groups, or null. */
	public VisualCanvas getCanvas(int index) {
		VisualCanvas[] c = getCanvases();
		if (index < 0 || index >= c.length)
			return null;
		return c[index];
	}

	public int getIndexOfCanvas(VisualCanvas c) {
		VisualCanvas[] all = getCanvases();
		for (int i = 0; i < all.length; i++) {
			if (all[i] == c)
				return i;
		}
		return -1;
	}

	public VisualCanvas getFirstCanvas() {
		return getCanvas(0);
	}

	public VisualCanvas getLastCanvas() {
		return getCanvas(getCanvasCount() - 1);
	}

	public VisualCanvas getNextCanvas(VisualCanvas c) {
		int i = getIndexOfCanvas(c);
		return i == -1 ? null : getCanvas(i + 1);
	}

	public VisualCanvas getPreviousCanvas(VisualCanvas c) {
		int i = getIndexOfCanvas(c);
		return i == -1 ? null : getCanvas(i - 1);
	}

	/** The width of the pages: that of the first canvas. */
	public int getWidth() {
		VisualCanvas c = getFirstCanvas();
		if (c != null)
			return c.getWidth();
		Number n = (Number) getValue(VisualCanvas.WIDTH_KEY);
		return n == null ? 0 : n.intValue();
	}

	public int getHeight() {
		VisualCanvas c = getFirstCanvas();
		if (c != null)
			return c.getHeight();
		Number n = (Number) getValue(VisualCanvas.HEIGHT_KEY);
		return n == null ? 0 : n.intValue();
	}

	public void clearThumbnails() {
		VisualCanvas[] c = getCanvases();
		for (int i = 0; i < c.length; i++)
			c[i].clearThumbnails();
	}

	//---------------------------------------------------------------------
	// Timing
	//---------------------------------------------------------------------

	/** The total duration of the canvases, in seconds. */
	public double getDuration() {
		double d = 0;
		VisualCanvas[] c = getCanvases();
		for (int i = 0; i < c.length; i++)
			d += c[i].getDuration();
		return d;
	}

	/** The duration of a child canvas or nested group, in seconds (the timeline's entries). */
	public double getDurationOfChild(int index) {
		DocumentNode n = getChildAt(index);
		if (n instanceof VisualCanvas)
			return ((VisualCanvas) n).getDuration();
		if (n instanceof VisualCanvasGroup)
			return ((VisualCanvasGroup) n).getDuration();
		return 0;
	}

	/** When the child starts: the sum of the durations of the children before it. */
	public double getStartTimeOfChild(int index) {
		double t = 0;
		for (int i = 0; i < index; i++)
			t += getDurationOfChild(i);
		return t;
	}

	/** When the canvas starts, in seconds from the start of this group, or -1. */
	public double getStartTimeOfCanvas(VisualCanvas canvas) {
		double t = 0;
		VisualCanvas[] c = getCanvases();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == canvas)
				return t;
			t += c[i].getDuration();
		}
		return -1;
	}

	/** When the first canvas of the nested group starts, or -1. */
	public double getStartTimeOfGroup(VisualCanvasGroup g) {
		if (g == this)
			return 0;
		VisualCanvas first = g.getFirstCanvas();
		if (first == null || !isAncestorOf(g))
			return -1;
		return getStartTimeOfCanvas(first);
	}

	/** The canvas shown at the time (in seconds); the last canvas for later times. */
	public VisualCanvas getCanvasAtTime(double time) {
		VisualCanvas[] c = getCanvases();
		double t = 0;
		for (int i = 0; i < c.length; i++) {
			t += c[i].getDuration();
			if (time < t)
				return c[i];
		}
		return c.length == 0 ? null : c[c.length - 1];
	}

	public VisualCanvas getVisualCanvasMS(long ms) {
		return getCanvasAtTime(ms / 1000.0);
	}

	//---------------------------------------------------------------------
	// Serialization
	//---------------------------------------------------------------------

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}
}
