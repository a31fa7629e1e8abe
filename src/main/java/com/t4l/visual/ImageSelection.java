package com.t4l.visual;

import com.t4l.tree.DocumentNode;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A part of an image selected to be moved, cropped or filtered on its own. It lies on top of the
 * image it was taken from (its parent) and holds the pixels of the selection; the shape, if any,
 * is the outline of the selection in member coordinates.
 */
public class ImageSelection extends VisualImage {

	public static final long serialVersionUID = 1L;

	public static final String SHAPE_KEY = "selection shape";

	public ImageSelection(BufferedImage bi) {
		super(bi);
	}

	public ImageSelection(ImageSelection s) {
		super(s);
	}

	public DocumentNode cloneNode() {
		return new ImageSelection(this);
	}

	public String getXMLObjectType() {
		return "image";
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public boolean canAcceptChild(DocumentNode n) {
		return false;
	}

	public Shape getShape() {
		return (Shape) getValue(SHAPE_KEY);
	}

	/** Sets the outline of the selection, or null for the whole rectangle of the image. */
	public void setShape(Shape s) {
		setValue(SHAPE_KEY, s == null ? null : new GeneralPath(s));
		setDirty(true);
	}

	public boolean hasShape() {
		return getShape() != null;
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return getMemberOutline(includeStroke, null);
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if (!hasShape())
			return super.getMemberOutline(includeStroke, dest);
		if (dest == null)
			dest = new GeneralPath();
		else
			dest.reset();
		Area a = new Area(getShape());
		a.intersect(new Area(getBounds(false, includeStroke)));
		dest.append(a, false);
		return dest;
	}

	protected void paintImage(Graphics2D g, BufferedImage bi, Rectangle2D r) {
		Shape oldClip = g.getClip();
		if (hasShape())
			g.clip(getShape());
		super.paintImage(g, bi, r);
		g.setClip(oldClip);
	}

	public void translateMember(double dx, double dy) {
		super.translateMember(dx, dy);
		if (hasShape())
			setValue(SHAPE_KEY, com.t4l.awt.MiscAWT.translate(getShape(), dx, dy));
	}
}
