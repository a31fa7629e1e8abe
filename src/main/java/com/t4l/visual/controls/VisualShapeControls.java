package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.doc.DocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.AddPointAction;
import com.t4l.visual.action.RemovePointAction;
import com.t4l.visual.action.SetPointAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * The node handles of the selected shape. Dragging a node moves it (one undoable step per drag);
 * a press on the outline between nodes adds a node there and drags it, while adding points is
 * enabled; a press on a node with alt or control held removes it. The handle size is the
 * "controlSize" preference, in pixels.
 */
public class VisualShapeControls extends VisualComponentControls {
	/** The width of a node handle, in pixels. */
	public static float pointWidth = PreferenceManager.roaming.getFloat("controlSize", 10.0f);

	static boolean addingPointsEnabled = true;

	/** The key this object is stored under in its document editor. */
	public static final String KEY = "visual shape controls";

	VisualCanvasPanel vcp;
	DocumentEditor docEditor;
	boolean active = true;

	VisualShape indicatedShape;
	int indicatedPath = -1, indicatedPoint = -1;

	/** The node being dragged. */
	VisualShape dragShape;
	int dragPath = -1, dragPoint = -1;
	boolean addingPoint = false;
	Object eventKey;

	public VisualShapeControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
		if (docEditor != null) docEditor.set(KEY, this);
	}

	/**
	 * Reads the handle size again from the preferences.
	 */
	public static void updateControlSize() {
		pointWidth = PreferenceManager.roaming.getFloat("controlSize", 10.0f);
	}

	public static void setAddingPointsEnabled(boolean b) {
		addingPointsEnabled = b;
	}

	public static boolean isAddingPointsEnabled() {
		return addingPointsEnabled;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean b) {
		active = b;
	}

	/**
	 * Marks one node of a shape as the one the mouse is over; a null shape clears the mark.
	 * Returns true if the mark changed.
	 */
	public boolean setIndicatedPoint(VisualShape s, int path, int point) {
		if (s == indicatedShape && path == indicatedPath && point == indicatedPoint) return false;
		indicatedShape = s;
		indicatedPath = s == null ? -1 : path;
		indicatedPoint = s == null ? -1 : point;
		return true;
	}

	/**
	 * The shape whose nodes are shown: the unlocked leading selection, while the panel is in its
	 * normal mode, or a shape being drawn with the pen.
	 */
	VisualShape getShape() {
		if (!active || !vcp.isUsingControls()) return null;
		Object obj = vcp.getSelectionModel().getLeadingSelection();
		if (!(obj instanceof VisualShape)) return null;
		VisualShape s = (VisualShape) obj;
		if (s.isLocked() || !s.isSelected()) return null;
		int mode = vcp.getMode();
		if (mode != VisualCanvasPanel.NO_MODE && mode != VisualCanvasPanel.POLYGON_MODE) return null;
		return s;
	}

	/**
	 * Returns {path, point} of the node of the shape under p, or null.
	 */
	int[] getNode(VisualShape s, Point2D p) {
		if (s == null || p == null) return null;
		Point2D q = new Point2D.Double();
		for (int path = 0; path < s.getPathCount(); path++) {
			for (int point = 0; point < s.getPointCount(path); point++) {
				q = s.getPoint(point, path, q);
				if (ControlUtils.hits(q, p, pointWidth, vcp.getMagnification())) return new int[] {path, point};
			}
		}
		return null;
	}

	/** True if p lies on the shape's outline, within half a handle. */
	boolean onOutline(VisualShape s, Point2D p) {
		float w = (float) (pointWidth / vcp.getMagnification());
		return new BasicStroke(w).createStrokedShape(s.getOutline(false)).contains(p);
	}

	public boolean contains(VisualComponent c, Point2D p) {
		VisualShape s = getShape();
		if (c == null || s == null) return false;
		if (c != s && !c.isAncestorOf(s)) return false;
		return getNode(s, p) != null;
	}

	public Rectangle getBounds(VisualComponent c) {
		VisualShape s = getShape();
		if (s == null || c != s) return null;
		return ControlUtils.toScreen(s.getOutline(false).getBounds2D(), vcp.getRendererTransform(), pointWidth);
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		VisualShape s = getShape();
		if (s == null) return null;
		if (getNode(s, p) != null) return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		if (addingPointsEnabled && onOutline(s, p)) return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		return null;
	}

	public boolean processEvent(AWTEvent e, VisualMember obj, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent) || p == null) return false;
		MouseEvent me = (MouseEvent) e;
		VisualShape s = getShape();
		int id = me.getID();
		if (id == MouseEvent.MOUSE_MOVED) {
			int[] node = getNode(s, p);
			boolean changed = node == null ? setIndicatedPoint(null, -1, -1) : setIndicatedPoint(s, node[0], node[1]);
			if (changed && s != null) vcp.getRepaintable().repaint(s);
			return false;
		}
		if (id == MouseEvent.MOUSE_PRESSED) {
			if (s == null || vcp.getMode() != VisualCanvasPanel.NO_MODE) return false;
			eventKey = new Long(me.getWhen());
			int[] node = getNode(s, p);
			try {
				if (node != null && (me.isAltDown() || me.isControlDown())) {
					perform(new RemovePointAction(docEditor, s, node[0], node[1], eventKey));
					return true;
				}
				if (node != null) {
					dragShape = s;
					dragPath = node[0];
					dragPoint = node[1];
					addingPoint = false;
					return true;
				}
				if (addingPointsEnabled && onOutline(s, p)) {
					dragShape = s;
					addingPoint = true;
					perform(new AddPointAction(docEditor, s, p, true, eventKey));
					return true;
				}
			} catch (Exception ex) {
			}
			return false;
		}
		if (id == MouseEvent.MOUSE_DRAGGED && dragShape != null) {
			try {
				if (addingPoint) perform(new AddPointAction(docEditor, dragShape, p, true, eventKey));
				else perform(new SetPointAction(docEditor, dragShape, dragPoint, dragPath, p, eventKey));
			} catch (Exception ex) {
			}
			return true;
		}
		if (id == MouseEvent.MOUSE_RELEASED && dragShape != null) {
			dragShape = null;
			dragPath = dragPoint = -1;
			addingPoint = false;
			return true;
		}
		return false;
	}

	private void perform(Action action) {
		vcp.getActionManager().perform(action);
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	/**
	 * Draws a handle on each node of the shape, right after the shape itself. The node under the
	 * mouse is filled.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		VisualShape s = getShape();
		if (s == null) {
			if (c instanceof VisualShape && c == indicatedShape && indicatedPoint != -1) {
				VisualShape t = (VisualShape) c;
				if (indicatedPath < t.getPathCount() && indicatedPoint < t.getPointCount(indicatedPath)) {
					ControlUtils.paintHandle(g, t.getPoint(indicatedPoint, indicatedPath, new Point2D.Double()), screenTransform, abstractTransform, pointWidth, false, true);
					return true;
				}
			}
			return false;
		}
		if (c != s) return false;
		Point2D q = new Point2D.Double();
		for (int path = 0; path < s.getPathCount(); path++) {
			for (int point = 0; point < s.getPointCount(path); point++) {
				q = s.getPoint(point, path, q);
				boolean lit = s == indicatedShape && path == indicatedPath && point == indicatedPoint;
				ControlUtils.paintHandle(g, q, screenTransform, abstractTransform, pointWidth, false, lit);
			}
		}
		return true;
	}
}
