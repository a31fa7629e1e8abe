package com.t4l.visual.controls;

import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Geometry and drawing shared by the controls. Controls are drawn in pixels of the content panel:
 * a point in document units goes through the abstract transform to the device, and back through
 * the inverse of the screen transform, which the graphics is set to while drawing.
 */
class ControlUtils {
	static final BasicStroke thinStroke = new BasicStroke(1);

	/** Maps a document point to the pixel space of the screen transform. */
	static Point2D toPixels(Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		Point2D q = abstractTransform.transform(p, null);
		try {
			return screenTransform.inverseTransform(q, q);
		} catch (NoninvertibleTransformException e) {
			return q;
		}
	}

	/** Maps a document shape to the pixel space of the screen transform. */
	static Shape toPixels(Shape s, AffineTransform screenTransform, AffineTransform abstractTransform) {
		Shape t = abstractTransform.createTransformedShape(s);
		try {
			return screenTransform.createInverse().createTransformedShape(t);
		} catch (NoninvertibleTransformException e) {
			return t;
		}
	}

	/**
	 * Draws a handle of the given pixel size centred on a document point: a square, or a circle
	 * when round.
	 */
	static void paintHandle(Graphics2D g, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform, float size, boolean round, boolean highlighted) {
		Point2D q = toPixels(p, screenTransform, abstractTransform);
		AffineTransform old = g.getTransform();
		g.setTransform(screenTransform);
		Shape s;
		if (round) s = new Ellipse2D.Double(q.getX() - size / 2, q.getY() - size / 2, size, size);
		else s = new Rectangle2D.Double(q.getX() - size / 2, q.getY() - size / 2, size, size);
		g.setColor(highlighted ? Color.black : Color.white);
		g.fill(s);
		g.setColor(highlighted ? Color.white : Color.black);
		g.setStroke(thinStroke);
		g.draw(s);
		g.setTransform(old);
	}

	/** Draws a one pixel outline of a document shape. */
	static void paintOutline(Graphics2D g, Shape s, AffineTransform screenTransform, AffineTransform abstractTransform, Color color) {
		AffineTransform old = g.getTransform();
		g.setTransform(screenTransform);
		g.setStroke(thinStroke);
		g.setColor(color);
		g.draw(toPixels(s, screenTransform, abstractTransform));
		g.setTransform(old);
	}

	/**
	 * True if the document point p lies within half a handle of the handle point, with the handle
	 * size given in pixels at the given magnification.
	 */
	static boolean hits(Point2D handle, Point2D p, float size, double magnification) {
		double d = size / 2 / magnification;
		return Math.abs(handle.getX() - p.getX()) <= d && Math.abs(handle.getY() - p.getY()) <= d;
	}

	/**
	 * The selected VisualMembers that have no selected ancestor, unlocked ones only.
	 */
	static VisualMember[] getSelectedRoots(SelectionModel model) {
		DocumentNode[] roots = DocumentNodeUtils.filterRootObjects(model.getSelection());
		Vector v = new Vector();
		for (int i = 0; i < roots.length; i++) {
			if (roots[i] instanceof VisualMember && !((VisualMember) roots[i]).isLocked()) v.add(roots[i]);
		}
		VisualMember[] m = new VisualMember[v.size()];
		v.toArray(m);
		return m;
	}

	/** The union of the members' bounds, or null for none. */
	static Rectangle2D getBounds(VisualMember[] m) {
		Rectangle2D r = null;
		for (int i = 0; i < m.length; i++) {
			if (r == null) r = (Rectangle2D) m[i].getBounds().clone();
			else r.add(m[i].getBounds());
		}
		return r;
	}

	/** A rectangle in document units grown by a margin in pixels, turned into panel pixels. */
	static Rectangle toScreen(Rectangle2D r, AffineTransform renderer, float margin) {
		Rectangle s = renderer.createTransformedShape(r).getBounds();
		int m = (int) Math.ceil(margin) + 2;
		s.grow(m, m);
		return s;
	}
}
