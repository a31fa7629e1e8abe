package com.t4l.visual;

import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * A viewport onto one member (its child 0), usually a text box. The member is clipped to the
 * viewport and can be scrolled; a text box is laid out to the width of the viewport. Scroll
 * bars, where shown, appear in the published page.
 */
public class VisualScrollPane extends VisualMember {

	public static final long serialVersionUID = 1L;

	public static final String BOUNDS_KEY = "bounds";
	public static final String POSITION_KEY = "position";
	public static final String INSETS_KEY = "insets";
	public static final String VERTICAL_BAR_KEY = "vertical scrollbar";
	public static final String HORIZONTAL_BAR_KEY = "horizontal scrollbar";
	public static final String GROWS_HORIZONTALLY_KEY = "grows horizontally";
	public static final String GROWS_VERTICALLY_KEY = "grows vertically";

	/** The width of a scroll bar as drawn while editing. */
	public static int SCROLL_BAR_WIDTH = 12;

	public VisualScrollPane() {
	}

	public VisualScrollPane(VisualScrollPane p) {
		assign(p);
	}

	/**
	 * Wraps the member in a scroll pane the size of the member.
	 *
	 * @param growsHorizontally whether the pane widens with its member instead of scrolling.
	 * @param growsVertically whether the pane lengthens with its member instead of scrolling.
	 * @param insets the space between the viewport's edge and the member, or null for none.
	 */
	public static VisualScrollPane create(VisualMember m, boolean growsHorizontally, boolean growsVertically, Insets insets) {
		VisualScrollPane p = new VisualScrollPane();
		if (growsHorizontally)
			p.setValue(GROWS_HORIZONTALLY_KEY, Boolean.TRUE);
		if (growsVertically)
			p.setValue(GROWS_VERTICALLY_KEY, Boolean.TRUE);
		if (insets != null)
			p.setValue(INSETS_KEY, insets);
		Rectangle2D r = m.getBounds();
		if (m.getParent() != null)
			m.removeFromParent();
		p.add(m);
		Insets i = p.getInsets();
		p.setBounds(new Rectangle2D.Double(r.getX() - i.left, r.getY() - i.top, r.getWidth() + i.left + i.right, r.getHeight() + i.top + i.bottom));
		return p;
	}

	/** Reads a scroll pane written by outputXML, with its member. */
	public static VisualScrollPane read(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
		VisualScrollPane p = new VisualScrollPane();
		p.loadKeys(tag, resources);
		boolean wasLocked = p.isLocked();
		p.setLocked(false);
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag child = tag.getTag(i);
			if (child.getName().equalsIgnoreCase("child"))
				p.add(VisualMember.createVisualMember(child, resources, fm));
		}
		p.setLocked(wasLocked);
		return p;
	}

	//---------------------------------------------------------------------
	// Tree
	//---------------------------------------------------------------------

	public String getXMLObjectType() {
		return "scroll";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean canAcceptChild(DocumentNode n) {
		return n instanceof VisualMember && getChildCount() == 0;
	}

	public DocumentNode cloneNode() {
		return new VisualScrollPane(this);
	}

	public void assign(Object o) {
		assignMember((VisualScrollPane) o, true);
	}

	public VisualMember getMember() {
		return (VisualMember) getChildAt(0);
	}

	/** Without a name of its own, the pane goes by the name of its member. */
	public String getName() {
		if (getValue(NAME_KEY) == null && getMember() != null)
			return getMember().getName();
		return super.getName();
	}

	//---------------------------------------------------------------------
	// Viewport and scroll bars
	//---------------------------------------------------------------------

	public Insets getInsets() {
		Insets i = (Insets) getValue(INSETS_KEY);
		return i == null ? new Insets(0, 0, 0, 0) : (Insets) i.clone();
	}

	/** How far the member is scrolled. */
	public Point2D getPosition() {
		Point2D p = (Point2D) getValue(POSITION_KEY);
		return p == null ? new Point2D.Double() : (Point2D) p.clone();
	}

	public void setPosition(Point2D p) {
		setValue(POSITION_KEY, p == null || (p.getX() == 0 && p.getY() == 0) ? null : new Point2D.Double(p.getX(), p.getY()));
		setDirty(true);
	}

	public boolean isVerticalScrollBarVisible() {
		return Boolean.TRUE.equals(getValue(VERTICAL_BAR_KEY));
	}

	public void setVerticalScrollBarVisible(boolean b) {
		setValue(VERTICAL_BAR_KEY, b ? Boolean.TRUE : null);
		setDirty(true);
	}

	public boolean isHorizontalScrollBarVisible() {
		return Boolean.TRUE.equals(getValue(HORIZONTAL_BAR_KEY));
	}

	public void setHorizontalScrollBarVisible(boolean b) {
		setValue(HORIZONTAL_BAR_KEY, b ? Boolean.TRUE : null);
		setDirty(true);
	}

	public boolean growsHorizontally() {
		return Boolean.TRUE.equals(getValue(GROWS_HORIZONTALLY_KEY));
	}

	public boolean growsVertically() {
		return Boolean.TRUE.equals(getValue(GROWS_VERTICALLY_KEY));
	}

	/**
	 * Whether a vertical scroll bar can help: the pane does not lengthen with its member, and the
	 * member is text or a list that can be longer than the viewport.
	 */
	public boolean isVerticalScrollBarCapable() {
		VisualMember m = getMember();
		return !growsVertically() && m != null && (m instanceof VisualTextBox || m.getAllowsChildren());
	}

	/** The area the member shows through, untransformed. */
	public Rectangle2D getViewport() {
		Rectangle2D r = getBounds(false, false);
		Insets i = getInsets();
		return new Rectangle2D.Double(r.getX() + i.left, r.getY() + i.top, Math.max(1, r.getWidth() - i.left - i.right), Math.max(1, r.getHeight() - i.top - i.bottom));
	}

	/** Places the pane (untransformed) and lays out its member to the viewport. */
	public void setBounds(Rectangle2D r) {
		if (isLocked())
			return;
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		layoutMember();
		setDirty(true);
	}

	/** Fits a text member to the viewport's width; a growing pane then follows its member. */
	protected void layoutMember() {
		VisualMember m = getMember();
		if (m == null)
			return;
		Rectangle2D v = getViewport();
		Point2D p = getPosition();
		boolean wasLocked = m.isLocked();
		m.setLocked(false);
		if (m instanceof VisualTextBox) {
			VisualTextBox t = (VisualTextBox) m;
			t.setTransform(new AffineTransform());
			Rectangle2D b = t.getBounds(false, false);
			double w = growsHorizontally() ? Math.max(v.getWidth(), b.getWidth()) : v.getWidth();
			double h = growsVertically() ? Math.max(v.getHeight(), b.getHeight()) : v.getHeight();
			t.setBounds(new Rectangle2D.Double(v.getX() - p.getX(), v.getY() - p.getY(), w, h));
		}
		m.resizeToScrollingPane(v);
		m.setLocked(wasLocked);
		Rectangle2D b = m.getBounds();
		Rectangle2D r = getBounds(false, false);
		Insets i = getInsets();
		double w = r.getWidth(), h = r.getHeight();
		if (growsHorizontally() && b.getWidth() + i.left + i.right > w)
			w = b.getWidth() + i.left + i.right;
		if (growsVertically() && b.getHeight() + i.top + i.bottom > h)
			h = b.getHeight() + i.top + i.bottom;
		if (w != r.getWidth() || h != r.getHeight())
			setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), w, h));
	}

	//---------------------------------------------------------------------
	// Geometry and painting
	//---------------------------------------------------------------------

	public Rectangle2D getBounds(boolean includeTransform, boolean includeStroke) {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		if (r == null)
			r = getMember() == null ? new Rectangle2D.Double() : getMember().getBounds();
		else
			r = (Rectangle2D) r.clone();
		if (includeTransform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		return r;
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

	/** Scales by changing the viewport, so the member keeps its scale and text rewraps. */
	public void transform(AffineTransform t) {
		if (isLocked())
			return;
		if (Math.abs(t.getShearX()) > 0.0001 || Math.abs(t.getShearY()) > 0.0001 || !getTransform().isIdentity()) {
			super.transform(t);
			return;
		}
		setBounds(t.createTransformedShape(getBounds(false, false)).getBounds2D());
	}

	public void translateMember(double dx, double dy) {
		Rectangle2D r = getBounds(false, false);
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight()));
		VisualMember m = getMember();
		if (m != null) {
			boolean wasLocked = m.isLocked();
			m.setLocked(false);
			m.translate(dx, dy);
			m.setLocked(wasLocked);
		}
	}

	/** Draws the scroll bars that are shown, while editing. */
	public void paintMember(Graphics2D g, boolean restoreCompositeAfterPaint) {
		if (!VALUE_INCLUDE_CONTROLS_TRUE.equals(g.getRenderingHint(KEY_INCLUDE_CONTROLS)))
			return;
		Rectangle2D r = getBounds(false, false);
		g.setColor(new Color(0, 0, 0, 40));
		if (isVerticalScrollBarVisible())
			g.fill(new Rectangle2D.Double(r.getMaxX() - SCROLL_BAR_WIDTH, r.getY(), SCROLL_BAR_WIDTH, r.getHeight()));
		if (isHorizontalScrollBarVisible())
			g.fill(new Rectangle2D.Double(r.getX(), r.getMaxY() - SCROLL_BAR_WIDTH, r.getWidth(), SCROLL_BAR_WIDTH));
	}

	/** The member is clipped to the viewport. */
	protected void paintMemberChildren(Graphics g, boolean previewMode) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(getViewport());
		super.paintMemberChildren(g2, previewMode);
		g2.dispose();
	}

	//---------------------------------------------------------------------
	// HTML and serialization
	//---------------------------------------------------------------------

	/** The member is published in place; text publishes as text, which the browser scrolls. */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension canvasSize) throws IOException {
		VisualMember m = getMember();
		if (m instanceof VisualTextBox && getTransform().isIdentity()) {
			if (getParentTable(this) != null) {
				String[] keys = { "table.cell.top", "table.cell.left", "table.cell.width", "table.cell.height" };
				for (int i = 0; i < keys.length; i++)
					m.setTransientValue(keys[i], getTransientValue(keys[i]), true);
			}
			m.exportHTML(writer, offset, rm, style, canvasSize);
		} else {
			super.exportHTML(writer, offset, rm, style, canvasSize);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}
}
