package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The cropping tool. The selected member shows its crop: the bounds of its clipping (or of the
 * member, when it has none) with eight handles. Dragging a handle moves that side or corner, and
 * dragging inside moves the whole crop; each drag is one undoable SetClipAction, in the member's
 * own units, so a rotated member is cropped along its own sides. A press elsewhere selects the
 * member there; enter or escape leaves the tool.
 */
public class VisualCropControls extends VisualComponentControls implements MouseListener, MouseMotionListener, KeyListener {
	VisualCanvasPanel vcp;

	VisualMember dragMember;
	Rectangle2D dragRect;
	int dragHandle = -1;
	Point2D pressPoint;
	Object eventKey;

	static final int MOVE = 8;

	public VisualCropControls(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	private boolean isActive() {
		return vcp.getMode() == VisualCanvasPanel.CROPPING_MODE;
	}

	/** The unlocked member being cropped, or null. */
	VisualMember getMember() {
		if (!isActive()) return null;
		Object obj = vcp.getSelectionModel().getLeadingSelection();
		if (obj instanceof VisualMember && !((VisualMember) obj).isLocked()) return (VisualMember) obj;
		return null;
	}

	/** The crop of the member in its own units. */
	static Rectangle2D getCropRect(VisualMember m) {
		Shape clip = m.getClipping();
		if (clip != null) return clip.getBounds2D();
		return m.getBounds(false, false);
	}

	/** The handles of the crop in document units, in the order of VisualTransformControls. */
	static Point2D[] getHandles(VisualMember m, Rectangle2D r) {
		Point2D[] h = VisualTransformControls.getHandles(r);
		AffineTransform t = m.getTransform();
		for (int i = 0; i < h.length; i++) h[i] = t.transform(h[i], null);
		return h;
	}

	/** The handle under p, MOVE inside the crop, or -1. */
	int getHandle(VisualMember m, Point2D p) {
		if (m == null || p == null) return -1;
		Rectangle2D r = getCropRect(m);
		Point2D[] h = getHandles(m, r);
		for (int i = 0; i < h.length; i++) {
			if (ControlUtils.hits(h[i], p, VisualShapeControls.pointWidth, vcp.getMagnification())) return i;
		}
		if (m.getTransform().createTransformedShape(r).contains(p)) return MOVE;
		return -1;
	}

	static Point2D toMember(VisualMember m, Point2D p) {
		try {
			return m.getTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			return p;
		}
	}

	/**
	 * The crop after the drag reached q (in member units): the dragged sides follow the point, or
	 * the whole rectangle moves. A side never crosses the one across from it.
	 */
	static Rectangle2D moveCrop(Rectangle2D r, int handle, Point2D press, Point2D q) {
		double x1 = r.getMinX(), y1 = r.getMinY(), x2 = r.getMaxX(), y2 = r.getMaxY();
		if (handle == MOVE) {
			double dx = q.getX() - press.getX(), dy = q.getY() - press.getY();
			return new Rectangle2D.Double(x1 + dx, y1 + dy, r.getWidth(), r.getHeight());
		}
		if (handle == 0 || handle == 6 || handle == 7) x1 = Math.min(q.getX(), x2 - 1);
		if (handle == 2 || handle == 3 || handle == 4) x2 = Math.max(q.getX(), x1 + 1);
		if (handle == 0 || handle == 1 || handle == 2) y1 = Math.min(q.getY(), y2 - 1);
		if (handle == 4 || handle == 5 || handle == 6) y2 = Math.max(q.getY(), y1 + 1);
		return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
	}

	public void mousePressed(MouseEvent e) {
		if (VisualCanvasPanel.isPopupTrigger(e)) return;
		Point2D p = vcp.transformToAbstract(e.getPoint());
		VisualMember m = getMember();
		int h = getHandle(m, p);
		if (h != -1) {
			dragMember = m;
			dragRect = getCropRect(m);
			dragHandle = h;
			pressPoint = toMember(m, p);
			eventKey = new Long(e.getWhen());
			return;
		}
		VisualComponent c = vcp.getComponentAtPoint(p, false, false);
		if (c instanceof VisualMember) vcp.getSelectionModel().setSingleSelection(c);
		else if (c == null || c instanceof VisualCanvas) vcp.getSelectionModel().setSelection(new com.t4l.tree.DocumentNode[0]);
	}

	public void mouseDragged(MouseEvent e) {
		if (dragMember == null) return;
		Point2D q = toMember(dragMember, vcp.transformToAbstract(e.getPoint()));
		Rectangle2D r = moveCrop(dragRect, dragHandle, pressPoint, q);
		Shape clip = dragMember.getTransform().createTransformedShape(r);
		try {
			vcp.getActionManager().perform(new SetClipAction(vcp.getDocumentEditor(), new VisualMember[] {dragMember}, clip, eventKey));
		} catch (Exception ex) {
		}
	}

	public void mouseReleased(MouseEvent e) {
		dragMember = null;
		dragHandle = -1;
	}

	public void mouseMoved(MouseEvent e) {
		vcp.setContentCursor(getCursor(e, vcp.transformToAbstract(e.getPoint())));
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		if (!isActive()) return null;
		int h = getHandle(getMember(), p);
		if (h == -1) return Cursor.getDefaultCursor();
		if (h == MOVE) return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		int[] cursors = {Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR};
		return Cursor.getPredefinedCursor(cursors[h]);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
			e.consume();
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	/**
	 * The cropping tool is driven by its own listener methods, so the normal tool's events pass it
	 * by.
	 */
	public boolean processEvent(AWTEvent e, VisualMember obj, Point2D point, AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	public Rectangle getBounds(VisualComponent c) {
		VisualMember m = getMember();
		if (m == null || c != m) return null;
		Rectangle2D r = m.getBounds();
		r.add(m.getTransform().createTransformedShape(getCropRect(m)).getBounds2D());
		return ControlUtils.toScreen(r, vcp.getRendererTransform(), VisualShapeControls.pointWidth);
	}

	/**
	 * Right after the member, outlines its whole bounds in gray and its crop in black, with the
	 * handles on the crop.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		VisualMember m = getMember();
		if (m == null || c != m) return false;
		AffineTransform t = m.getTransform();
		Rectangle2D r = getCropRect(m);
		ControlUtils.paintOutline(g, t.createTransformedShape(m.getBounds(false, false)), screenTransform, abstractTransform, Color.gray);
		ControlUtils.paintOutline(g, t.createTransformedShape(r), screenTransform, abstractTransform, Color.black);
		Point2D[] h = getHandles(m, r);
		for (int i = 0; i < h.length; i++) {
			ControlUtils.paintHandle(g, h[i], screenTransform, abstractTransform, VisualShapeControls.pointWidth, false, i == dragHandle);
		}
		return true;
	}
}
