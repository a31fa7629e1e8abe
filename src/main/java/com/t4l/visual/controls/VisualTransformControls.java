package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The handles around the selected members: eight handles on the selection's bounds that scale,
 * rotate or shear it, depending on the mode. A drag is one undoable SetTransformAction: every
 * step applies the transform that maps the bounds at the press to the current handle position.
 * In scaling mode shift keeps the proportions, and so do members that scale only proportionally;
 * in rotating mode shift turns in steps of 15 degrees.
 */
public class VisualTransformControls extends VisualComponentControls {
	public static final int MODE_SCALING = 0;
	public static final int MODE_ROTATING = 1;
	public static final int MODE_SHEARING = 2;
	public static final int MODE_PERSPECTIVE = 3;
	public static final int MODE_WARPING = 4;

	/**
	 * Transient value of an ImageSelection: the document location of its bounds while it floats
	 * over its image and is not yet merged into it.
	 */
	public static final String UNCOMMITTED_TRANSFORM_OFFSET = "uncommitted transform offset";

	/** The key this object is stored under in its document editor. */
	public static final String KEY = "visualTransformControls";

	VisualCanvasPanel vcp;
	DocumentEditor docEditor;
	int mode = MODE_SCALING;
	boolean visible = true;
	boolean flippingSupported = true;

	/** The drag under way: the members, their states and bounds at the press, and the handle. */
	VisualMember[] dragMembers;
	VisualMember[] originals;
	Rectangle2D dragBounds;
	int dragHandle = -1;
	Point2D pressPoint;
	Object eventKey;

	public VisualTransformControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
		if (docEditor != null) docEditor.set(KEY, this);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Returns true if the mode changed.
	 */
	public boolean setMode(int m) {
		if (m < MODE_SCALING || m > MODE_WARPING) throw new IllegalArgumentException("Unknown mode: " + m);
		if (m == mode) return false;
		mode = m;
		resetHandles();
		return true;
	}

	/**
	 * True while the handles are shown.
	 */
	public boolean isActive() {
		return visible;
	}

	public void setVisible(boolean b) {
		if (visible == b) return;
		visible = b;
		repaintSelection();
	}

	/**
	 * True in the modes that distort images (perspective and warp).
	 */
	public boolean isImageMode() {
		return mode == MODE_PERSPECTIVE || mode == MODE_WARPING;
	}

	public void setFlippingSupported(boolean b) {
		flippingSupported = b;
	}

	public boolean isFlippingSupported() {
		return flippingSupported;
	}

	/**
	 * Puts the warp handles back on the corners of the selection's bounds. The handles are always
	 * taken from the current bounds, so this ends any drag, as resetHandles does.
	 */
	public void resetWarpHandles() {
		resetHandles();
	}

	/**
	 * Ends any drag and puts every handle back on the selection's bounds.
	 */
	public void resetHandles() {
		dragMembers = null;
		originals = null;
		dragHandle = -1;
		repaintSelection();
	}

	private void repaintSelection() {
		if (vcp.getCanvas() != null) vcp.getRepaintable().repaint(vcp.getSelectionModel().getSelection());
	}

	/**
	 * Flips a floating image selection left to right in place. Returns false, so that the caller
	 * flips the objects itself, when flipping is not supported here or there is no such
	 * selection.
	 */
	public boolean flipHorizontal() {
		return flip(-1, 1);
	}

	public boolean flipVertical() {
		return flip(1, -1);
	}

	private boolean flip(double sx, double sy) {
		if (!flippingSupported) return false;
		Object lead = vcp.getSelectionModel().getLeadingSelection();
		if (!(lead instanceof ImageSelection)) return false;
		ImageSelection is = (ImageSelection) lead;
		Rectangle2D r = is.getBounds();
		AffineTransform t = new AffineTransform();
		t.translate(r.getCenterX(), r.getCenterY());
		t.scale(sx, sy);
		t.translate(-r.getCenterX(), -r.getCenterY());
		try {
			vcp.getActionManager().perform(new SetTransformAction(docEditor, new VisualMember[] {is}, SetTransformAction.cloneVisualMembers(new VisualMember[] {is}), new AffineTransform[] {t}, false, null));
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * The members that get handles: the unlocked selected members, in scaling, rotating and
	 * shearing mode, while the panel is in its normal mode.
	 */
	VisualMember[] getMembers() {
		if (!visible || isImageMode() || vcp.getMode() != VisualCanvasPanel.NO_MODE || !vcp.isUsingControls()) return new VisualMember[0];
		VisualMember[] m = ControlUtils.getSelectedRoots(vcp.getSelectionModel());
		for (int i = 0; i < m.length; i++) {
			if (!vcp.isDrawingHandles(m[i])) return new VisualMember[0];
		}
		return m;
	}

	/**
	 * The eight handle points of the bounds: the corners clockwise from the top left at 0, 2, 4
	 * and 6, and the middles of the sides between them.
	 */
	static Point2D[] getHandles(Rectangle2D r) {
		double x1 = r.getMinX(), x2 = r.getCenterX(), x3 = r.getMaxX();
		double y1 = r.getMinY(), y2 = r.getCenterY(), y3 = r.getMaxY();
		return new Point2D[] {new Point2D.Double(x1, y1), new Point2D.Double(x2, y1), new Point2D.Double(x3, y1), new Point2D.Double(x3, y2), new Point2D.Double(x3, y3), new Point2D.Double(x2, y3), new Point2D.Double(x1, y3), new Point2D.Double(x1, y2)};
	}

	/** The handle under the point, or -1. */
	int getHandle(Point2D p) {
		VisualMember[] m = getMembers();
		if (m.length == 0 || p == null) return -1;
		Point2D[] h = getHandles(ControlUtils.getBounds(m));
		for (int i = 0; i < h.length; i++) {
			if (mode == MODE_ROTATING && i % 2 == 1) continue;
			if (ControlUtils.hits(h[i], p, VisualShapeControls.pointWidth, vcp.getMagnification())) return i;
		}
		return -1;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		if (c == null || !c.isSelected()) return false;
		return getHandle(p) != -1;
	}

	public Rectangle getBounds(VisualComponent c) {
		if (!(c instanceof VisualMember) || !c.isSelected()) return null;
		VisualMember[] m = getMembers();
		if (m.length == 0) return null;
		return ControlUtils.toScreen(ControlUtils.getBounds(m), vcp.getRendererTransform(), VisualShapeControls.pointWidth);
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		int h = getHandle(p);
		if (h == -1) return null;
		if (mode == MODE_ROTATING) return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		int[] cursors = {Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR};
		return Cursor.getPredefinedCursor(cursors[h]);
	}

	public boolean processEvent(AWTEvent e, VisualMember obj, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent) || p == null) return false;
		MouseEvent me = (MouseEvent) e;
		if (me.getID() == MouseEvent.MOUSE_PRESSED) {
			int h = getHandle(p);
			if (h == -1) return false;
			dragMembers = getMembers();
			originals = SetTransformAction.cloneVisualMembers(dragMembers);
			dragBounds = ControlUtils.getBounds(dragMembers);
			dragHandle = h;
			pressPoint = p;
			eventKey = new Long(me.getWhen());
			return true;
		} else if (me.getID() == MouseEvent.MOUSE_DRAGGED && dragMembers != null) {
			AffineTransform t = createTransform(p, me.isShiftDown());
			if (t == null) return true;
			try {
				SetTransformAction action = new SetTransformAction(docEditor, dragMembers, originals, SetTransformAction.clone(t, dragMembers.length), false, eventKey);
				vcp.getActionManager().perform(action);
			} catch (Exception ex) {
			}
			return true;
		} else if (me.getID() == MouseEvent.MOUSE_RELEASED && dragMembers != null) {
			dragMembers = null;
			originals = null;
			dragHandle = -1;
			return true;
		}
		return false;
	}

	/**
	 * The transform that takes the bounds at the press to where the dragged handle is now, or
	 * null if it would be degenerate.
	 */
	AffineTransform createTransform(Point2D p, boolean shift) {
		Rectangle2D r = dragBounds;
		Point2D[] h = getHandles(r);
		// The handle across from the dragged one stays put.
		Point2D anchor = h[(dragHandle + 4) % 8];
		AffineTransform t = new AffineTransform();
		if (mode == MODE_ROTATING) {
			double cx = r.getCenterX(), cy = r.getCenterY();
			double angle = Math.atan2(p.getY() - cy, p.getX() - cx) - Math.atan2(pressPoint.getY() - cy, pressPoint.getX() - cx);
			if (shift) angle = Math.round(angle / (Math.PI / 12)) * (Math.PI / 12);
			t.rotate(angle, cx, cy);
			return t;
		}
		if (mode == MODE_SHEARING) {
			if (dragHandle % 2 == 0) return null;
			double shx = 0, shy = 0;
			if (dragHandle == 1 || dragHandle == 5) shx = (p.getX() - pressPoint.getX()) / (h[dragHandle].getY() - anchor.getY());
			else shy = (p.getY() - pressPoint.getY()) / (h[dragHandle].getX() - anchor.getX());
			t.translate(anchor.getX(), anchor.getY());
			t.shear(shx, shy);
			t.translate(-anchor.getX(), -anchor.getY());
			return t;
		}
		double sx = 1, sy = 1;
		double w = h[dragHandle].getX() - anchor.getX();
		double hgt = h[dragHandle].getY() - anchor.getY();
		if (dragHandle != 1 && dragHandle != 5 && w != 0) sx = (p.getX() - anchor.getX()) / w;
		if (dragHandle != 3 && dragHandle != 7 && hgt != 0) sy = (p.getY() - anchor.getY()) / hgt;
		boolean proportional = shift;
		for (int i = 0; i < dragMembers.length && !proportional; i++) {
			if (dragMembers[i].scalesProportionally()) proportional = true;
		}
		if (proportional) {
			if (dragHandle % 2 == 0) {
				double s = Math.max(Math.abs(sx), Math.abs(sy));
				sx = Math.signum(sx) * s;
				sy = Math.signum(sy) * s;
			} else if (dragHandle == 1 || dragHandle == 5) {
				sx = Math.abs(sy);
			} else {
				sy = Math.abs(sx);
			}
		}
		if (!flippingSupported) {
			sx = Math.max(sx, 0.01);
			sy = Math.max(sy, 0.01);
		}
		if (Math.abs(sx) < 0.0001 || Math.abs(sy) < 0.0001) return null;
		t.translate(anchor.getX(), anchor.getY());
		t.scale(sx, sy);
		t.translate(-anchor.getX(), -anchor.getY());
		return t;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	/**
	 * Above the members, draws the handles on the bounds of the selection: squares, or circles on
	 * the corners in rotating mode.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (c != null) return false;
		VisualMember[] m = getMembers();
		if (m.length == 0) return false;
		Point2D[] h = getHandles(ControlUtils.getBounds(m));
		for (int i = 0; i < h.length; i++) {
			if (mode == MODE_ROTATING && i % 2 == 1) continue;
			ControlUtils.paintHandle(g, h[i], screenTransform, abstractTransform, VisualShapeControls.pointWidth, mode == MODE_ROTATING, i == dragHandle);
		}
		return true;
	}
}
