package com.t4l.visual.controls;

import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The handles of a gradient fill. When the leading selection is a fillable member filled with a
 * gradient, a line joins the gradient's two points (the start and end of a linear gradient, the
 * centre and an outer point of a circular one), with a handle on each. Dragging a handle moves
 * that point; dragging the centre of a circular gradient moves the whole gradient. Each drag is
 * one undoable SetFillAction.
 */
public class VisualPaintControls extends VisualComponentControls {
	/** The key this object is stored under in its document editor. */
	public static final String KEY = "visual paint controls";

	protected VisualCanvasPanel vcp;
	protected DocumentEditor docEditor;
	/** Whether the handles may be shown at all. */
	protected boolean enabled = true;
	/** Whether the handles are switched on. */
	protected boolean active = true;

	VisualMember dragMember;
	int dragHandle = -1;
	Object eventKey;

	public VisualPaintControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
		if (docEditor != null) docEditor.set(KEY, this);
	}

	public boolean isActive() {
		return enabled && active;
	}

	public void setActive(boolean b) {
		if (active == b) return;
		active = b;
		if (vcp.getCanvas() != null) vcp.getRepaintable().repaint(vcp.getSelectionModel().getSelection());
	}

	/**
	 * The member whose gradient gets handles, or null.
	 */
	VisualMember getMember() {
		if (!isActive() || !vcp.isUsingControls() || vcp.getMode() != VisualCanvasPanel.NO_MODE) return null;
		Object obj = vcp.getSelectionModel().getLeadingSelection();
		if (!(obj instanceof VisualMember) || !(obj instanceof Fillable)) return null;
		VisualMember m = (VisualMember) obj;
		if (m.isLocked()) return null;
		return getPoints(((Fillable) m).getFill()) == null ? null : m;
	}

	/**
	 * The two points of a gradient, in the member's own units, or null for a paint that is not a
	 * gradient.
	 */
	static Point2D[] getPoints(Paint p) {
		if (p instanceof GradientPaint) return new Point2D[] {((GradientPaint) p).getPoint1(), ((GradientPaint) p).getPoint2()};
		if (p instanceof LinearGradientPaint) return new Point2D[] {((LinearGradientPaint) p).getStartPoint(), ((LinearGradientPaint) p).getEndPoint()};
		if (p instanceof CircularGradientPaintExt) return new Point2D[] {((CircularGradientPaintExt) p).getCenterPoint(), ((CircularGradientPaintExt) p).getOuterPoint()};
		if (p instanceof RadialGradientPaint) {
			Point2D c = ((RadialGradientPaint) p).getCenterPoint();
			return new Point2D[] {c, new Point2D.Double(c.getX() + ((RadialGradientPaint) p).getRadius(), c.getY())};
		}
		return null;
	}

	/**
	 * Returns the gradient with one of its points moved, in the member's own units. Moving the
	 * centre of a circular gradient moves the gradient.
	 */
	static Paint movePoint(Paint p, int handle, Point2D q) {
		Point2D[] pts = getPoints(p);
		if (p instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) p;
			if (handle == 0) return new GradientPaint(q, g.getColor1(), pts[1], g.getColor2(), g.isCyclic());
			return new GradientPaint(pts[0], g.getColor1(), q, g.getColor2(), g.isCyclic());
		}
		if (p instanceof LinearGradientPaint) {
			LinearGradientPaint g = (LinearGradientPaint) p;
			if (handle == 0) return new LinearGradientPaint(q, pts[1], g.getFractions(), g.getColors(), g.getCycleMethod());
			return new LinearGradientPaint(pts[0], q, g.getFractions(), g.getColors(), g.getCycleMethod());
		}
		if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			if (handle == 0) return g.translate(q.getX() - pts[0].getX(), q.getY() - pts[0].getY());
			Color[] colors = g.getColors();
			// The colours of a circular fill are spread evenly, as the fill editor makes them.
			float[] positions = new float[Math.max(0, colors.length - 1)];
			for (int i = 0; i < positions.length; i++) positions[i] = ((float) (i + 1)) / (colors.length - 1);
			return new CircularGradientPaintExt(q, pts[0], colors, positions);
		}
		RadialGradientPaint g = (RadialGradientPaint) p;
		if (handle == 0) return new RadialGradientPaint(q, g.getRadius(), g.getFractions(), g.getColors(), g.getCycleMethod());
		float r = (float) Math.max(1, q.distance(pts[0]));
		return new RadialGradientPaint(pts[0], r, g.getFractions(), g.getColors(), g.getCycleMethod());
	}

	/** The gradient's points in document units. */
	Point2D[] getHandles(VisualMember m) {
		Point2D[] pts = getPoints(((Fillable) m).getFill());
		AffineTransform t = m.getTransform();
		return new Point2D[] {t.transform(pts[0], null), t.transform(pts[1], null)};
	}

	int getHandle(Point2D p) {
		VisualMember m = getMember();
		if (m == null || p == null) return -1;
		Point2D[] h = getHandles(m);
		for (int i = h.length - 1; i >= 0; i--) {
			if (ControlUtils.hits(h[i], p, VisualShapeControls.pointWidth, vcp.getMagnification())) return i;
		}
		return -1;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		VisualMember m = getMember();
		if (c == null || m == null || (c != m && !c.isAncestorOf(m))) return false;
		return getHandle(p) != -1;
	}

	public Rectangle getBounds(VisualComponent c) {
		VisualMember m = getMember();
		if (m == null || c != m) return null;
		Point2D[] h = getHandles(m);
		Rectangle2D r = new Rectangle2D.Double(h[0].getX(), h[0].getY(), 0, 0);
		r.add(h[1]);
		return ControlUtils.toScreen(r, vcp.getRendererTransform(), VisualShapeControls.pointWidth);
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		if (getHandle(p) == -1) return null;
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

	public boolean processEvent(AWTEvent e, VisualMember obj, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent) || p == null) return false;
		MouseEvent me = (MouseEvent) e;
		if (me.getID() == MouseEvent.MOUSE_PRESSED) {
			int h = getHandle(p);
			if (h == -1) return false;
			dragMember = getMember();
			dragHandle = h;
			eventKey = new Long(me.getWhen());
			return true;
		} else if (me.getID() == MouseEvent.MOUSE_DRAGGED && dragMember != null) {
			try {
				Point2D q = dragMember.getTransform().inverseTransform(p, null);
				Paint fill = movePoint(((Fillable) dragMember).getFill(), dragHandle, q);
				SetFillAction action = new SetFillAction(docEditor, new DocumentNode[] {dragMember}, fill, eventKey);
				vcp.getActionManager().perform(action);
			} catch (NoninvertibleTransformException ex) {
			} catch (Exception ex) {
			}
			return true;
		} else if (me.getID() == MouseEvent.MOUSE_RELEASED && dragMember != null) {
			dragMember = null;
			dragHandle = -1;
			return true;
		}
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	/**
	 * Right after the member, draws the line between the gradient's points and a handle on each.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		VisualMember m = getMember();
		if (m == null || c != m) return false;
		Point2D[] h = getHandles(m);
		ControlUtils.paintOutline(g, new Line2D.Double(h[0], h[1]), screenTransform, abstractTransform, Color.black);
		ControlUtils.paintHandle(g, h[0], screenTransform, abstractTransform, VisualShapeControls.pointWidth, true, dragHandle == 0);
		ControlUtils.paintHandle(g, h[1], screenTransform, abstractTransform, VisualShapeControls.pointWidth, false, dragHandle == 1);
		return true;
	}
}
