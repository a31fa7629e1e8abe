package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The controls of a selected table: dragging a line between two rows or two columns moves it
 * (one undoable DragTableDividerAction per drag), and a member dropped on a cell replaces that
 * cell's member (a ReplaceCellAction). A row or column keeps at least a twentieth of the table.
 */
public class VisualTableControls extends VisualComponentControls {
	static final float MIN_PERCENT = 0.05f;

	VisualCanvasPanel vcp;
	DocumentEditor docEditor;

	VisualTable dragTable;
	boolean dragRows;
	int dragDivider = -1;
	Object eventKey;

	public VisualTableControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
	}

	/**
	 * Returns the table controls installed in the panel, or null.
	 */
	public static VisualTableControls get(VisualCanvasPanel vcp) {
		VisualComponentControls[] c = vcp.getVisualComponentControls();
		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof VisualTableControls) return (VisualTableControls) c[i];
		}
		return null;
	}

	/** The unlocked table among the selection's leading node and its ancestors, or null. */
	VisualTable getTable() {
		if (!vcp.isUsingControls() || vcp.getMode() != VisualCanvasPanel.NO_MODE) return null;
		Object obj = vcp.getSelectionModel().getLeadingSelection();
		while (obj instanceof VisualMember && !(obj instanceof VisualTable)) obj = ((VisualMember) obj).getParent();
		if (obj instanceof VisualTable && !((VisualTable) obj).isLocked()) return (VisualTable) obj;
		return null;
	}

	/**
	 * The positions of the dividers, between each pair of neighbouring rows (or columns), in the
	 * table's own units. The percents are each row's share of the height, and need not add up to
	 * exactly one.
	 */
	static double[] getDividers(VisualTable t, boolean rows) {
		float[] pct = rows ? t.getRowPercents() : t.getColPercents();
		Rectangle2D r = t.getBounds(false, false);
		double start = rows ? r.getY() : r.getX();
		double size = rows ? r.getHeight() : r.getWidth();
		float total = 0;
		for (int i = 0; i < pct.length; i++) total += pct[i];
		double[] d = new double[Math.max(0, pct.length - 1)];
		float sum = 0;
		for (int i = 0; i < d.length; i++) {
			sum += pct[i];
			d[i] = start + size * sum / total;
		}
		return d;
	}

	/** Returns the point in the table's own units. */
	static Point2D toTable(VisualTable t, Point2D p) {
		try {
			return t.getTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			return p;
		}
	}

	/**
	 * Returns {rows (1) or columns (0), divider index} of the divider under p, or null.
	 */
	int[] getDivider(VisualTable t, Point2D p) {
		if (t == null || p == null) return null;
		Point2D q = toTable(t, p);
		Rectangle2D r = t.getBounds(false, false);
		double tolerance = VisualShapeControls.pointWidth / 2 / vcp.getMagnification();
		if (q.getX() < r.getMinX() - tolerance || q.getX() > r.getMaxX() + tolerance || q.getY() < r.getMinY() - tolerance || q.getY() > r.getMaxY() + tolerance) return null;
		double[] d = getDividers(t, true);
		for (int i = 0; i < d.length; i++) {
			if (Math.abs(q.getY() - d[i]) <= tolerance) return new int[] {1, i};
		}
		d = getDividers(t, false);
		for (int i = 0; i < d.length; i++) {
			if (Math.abs(q.getX() - d[i]) <= tolerance) return new int[] {0, i};
		}
		return null;
	}

	/**
	 * The percents after the divider moved to the point: the two rows (or columns) on either
	 * side of it share their space anew, and the others keep theirs.
	 */
	static float[] movePercents(VisualTable t, boolean rows, int divider, Point2D p) {
		float[] pct = (rows ? t.getRowPercents() : t.getColPercents()).clone();
		Rectangle2D r = t.getBounds(false, false);
		double start = rows ? r.getY() : r.getX();
		double size = rows ? r.getHeight() : r.getWidth();
		double pos = rows ? p.getY() : p.getX();
		float total = 0;
		for (int i = 0; i < pct.length; i++) total += pct[i];
		float before = 0;
		for (int i = 0; i < divider; i++) before += pct[i];
		float pair = pct[divider] + pct[divider + 1];
		float min = MIN_PERCENT * total;
		float f = (float) ((pos - start) / size * total) - before;
		f = Math.max(min, Math.min(pair - min, f));
		pct[divider] = f;
		pct[divider + 1] = pair - f;
		return pct;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		VisualTable t = getTable();
		if (c == null || t == null || (c != t && !c.isAncestorOf(t))) return false;
		return getDivider(t, p) != null;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		int[] d = getDivider(getTable(), p);
		if (d == null) return null;
		return Cursor.getPredefinedCursor(d[0] == 1 ? Cursor.N_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR);
	}

	public boolean processEvent(AWTEvent e, VisualMember obj, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent) || p == null) return false;
		MouseEvent me = (MouseEvent) e;
		if (me.getID() == MouseEvent.MOUSE_PRESSED) {
			VisualTable t = getTable();
			int[] d = getDivider(t, p);
			if (d == null) return false;
			dragTable = t;
			dragRows = d[0] == 1;
			dragDivider = d[1];
			eventKey = new Long(me.getWhen());
			return true;
		} else if (me.getID() == MouseEvent.MOUSE_DRAGGED && dragTable != null) {
			float[] pct = movePercents(dragTable, dragRows, dragDivider, toTable(dragTable, p));
			try {
				vcp.getActionManager().perform(new DragTableDividerAction(docEditor, dragTable, dragRows, pct, eventKey));
			} catch (LockedException ex) {
			}
			return true;
		} else if (me.getID() == MouseEvent.MOUSE_RELEASED && dragTable != null) {
			dragTable = null;
			dragDivider = -1;
			return true;
		}
		return false;
	}

	/**
	 * Drops the first member on the cell of the table under the point, in place of that cell's
	 * member. The point is in the panel's pixels. Returns false when no unlocked table cell is
	 * there.
	 */
	public boolean drop(Object[] obj, VisualMember[] m, Point2D p, int dropAction) throws LockedException {
		if (m == null || m.length == 0 || p == null || vcp.getCanvas() == null) return false;
		Point2D q = vcp.transformToAbstract(p);
		VisualComponent c = vcp.getComponentAtPoint(q, false, false);
		if (!(c instanceof VisualTable) || c.isLocked()) return false;
		VisualTable t = (VisualTable) c;
		VisualMember cell = t.getChildAt(q);
		if (cell == null) return false;
		VisualMember[][] loc = t.getChildLocations();
		for (int col = 0; col < loc.length; col++) {
			for (int row = 0; row < loc[col].length; row++) {
				if (loc[col][row] == cell) {
					vcp.getActionManager().perform(new ReplaceCellAction(docEditor, t, col, row, m[0]));
					return true;
				}
			}
		}
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	public Rectangle getBounds(VisualComponent c) {
		return null;
	}

	/**
	 * The table draws its own lines, so nothing is added.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}
}
