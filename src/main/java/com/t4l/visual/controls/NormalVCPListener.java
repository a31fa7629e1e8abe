package com.t4l.visual.controls;

import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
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
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.SwingConstants;

/**
 * The listener of a VisualCanvasPanel when no tool is chosen, and the painter of every component.
 * Each mouse and key event is offered to the panel's controls first, the last one first; the
 * first that takes an event keeps the rest of that drag. Otherwise a press selects the component
 * under the mouse (shift adds or removes it), a drag moves the selection, a drag on empty space
 * selects the members inside a rubber band, and the arrow keys nudge the selection.
 */
public class NormalVCPListener implements MouseListener, MouseMotionListener, KeyListener {
	protected VisualCanvasPanel vcp;
	boolean mouseActive = true;
	/** The controls that took the last press, and receive the drag and the release. */
	VisualComponentControls activeControls;
	boolean dragging = false;
	Point2D lastPoint;
	Object eventKey;
	Point2D bandStart;
	Rectangle2D band;

	static final Color bandColor = new Color(0, 0, 128);
	static final BasicStroke bandStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {3, 3}, 0);

	public NormalVCPListener(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	/**
	 * Turns the mouse handling on or off. Switching it off, as when a popup menu is shown, ends any
	 * drag that is under way.
	 */
	public void setMouseActive(boolean b, MouseEvent e) {
		mouseActive = b;
		if (!b) {
			activeControls = null;
			dragging = false;
			if (band != null) {
				band = null;
				vcp.getContentPanel().repaint();
			}
		}
	}

	/**
	 * Offers the event to the controls, the last one first. The controls that take it are
	 * returned, and the others are told the event was consumed.
	 */
	protected VisualComponentControls dispatch(AWTEvent e, VisualMember m, Point2D p) {
		VisualComponentControls[] controls = vcp.getVisualComponentControls();
		for (int i = controls.length - 1; i >= 0; i--) {
			if (controls[i].processEvent(e, m, p, vcp.getScreenTransform(), vcp.getRendererTransform())) {
				for (int j = 0; j < controls.length; j++) {
					if (j != i) controls[j].eventWasConsumed(e);
				}
				return controls[i];
			}
		}
		return null;
	}

	private VisualMember getLeadingMember() {
		Object obj = vcp.getSelectionModel().getLeadingSelection();
		if (obj instanceof VisualMember) return (VisualMember) obj;
		return null;
	}

	public void mousePressed(MouseEvent e) {
		if (VisualCanvasPanel.isPopupTrigger(e) || vcp.getCanvas() == null) return;
		mouseActive = true;
		Point2D p = vcp.transformToAbstract(e.getPoint());
		VisualComponent c = vcp.getComponentAtPoint(p, false, false);
		VisualMember m = c instanceof VisualMember ? (VisualMember) c : null;
		activeControls = dispatch(e, m, p);
		if (activeControls != null) return;

		SelectionModel model = vcp.getSelectionModel();
		eventKey = new Long(e.getWhen());
		lastPoint = p;
		if (c == null) {
			if (!e.isShiftDown()) model.setSelection(new DocumentNode[0]);
			bandStart = p;
			band = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
			return;
		}
		if (e.isShiftDown()) {
			if (model.contains(c) && toggleChild(c, p)) return;
			if (c.isSelected()) model.removeObject(c);
			else model.addObject(c);
			return;
		}
		if (!model.contains(c)) {
			model.setSingleSelection(c);
		} else if (!selectChild(c, p)) {
			model.setLeadingSelection(c);
		}
		dragging = c instanceof VisualMember && !c.isLocked();
	}

	/**
	 * A press on a selected member reaches into it: the child under the point, inside the leading
	 * selection if that lies in c, becomes the leading selection, with its ancestors selected
	 * too. Returns false when no child is there.
	 */
	private boolean selectChild(VisualComponent c, Point2D p) {
		if (!(c instanceof VisualMember)) return false;
		Object lead = vcp.getSelectionModel().getLeadingSelection();
		VisualMember base = (VisualMember) c;
		if (lead instanceof VisualMember && c.isAncestorOf((VisualMember) lead)) base = (VisualMember) lead;
		VisualMember child = getChildAt(base, p);
		if (child == null) return false;
		Vector chain = new Vector();
		for (DocumentNode n = child; n instanceof VisualMember; n = n.getParent()) {
			chain.add(0, n);
		}
		DocumentNode[] selection = new DocumentNode[chain.size()];
		chain.toArray(selection);
		vcp.getSelectionModel().setSelection(selection);
		vcp.getSelectionModel().setLeadingSelection(child);
		return true;
	}

	/**
	 * A shift-press on a selected member adds the child under the point to the selection, or
	 * takes it out: the child of the nearest container of the leading selection, inside c, that
	 * has one beside the leading selection (so a second cell of a table joins the first). Returns
	 * false when no child is there.
	 */
	private boolean toggleChild(VisualComponent c, Point2D p) {
		Object lead = vcp.getSelectionModel().getLeadingSelection();
		DocumentNode base = c;
		if (lead instanceof VisualMember && c.isAncestorOf((VisualMember) lead)) base = ((VisualMember) lead).getParent();
		for (; base instanceof VisualMember && (base == c || c.isAncestorOf(base)); base = base.getParent()) {
			VisualMember child = getChildAt((VisualMember) base, p);
			if (child == null || (lead instanceof DocumentNode && child.isAncestorOf((DocumentNode) lead))) continue;
			if (vcp.getSelectionModel().contains(child)) vcp.getSelectionModel().removeObject(child);
			else vcp.getSelectionModel().addObject(child);
			return true;
		}
		return false;
	}

	/** The child of base under the point (in document coordinates), the topmost first, or null. */
	private static VisualMember getChildAt(VisualMember base, Point2D p) {
		AffineTransform t = new AffineTransform();
		for (DocumentNode n = base; n instanceof VisualMember; n = n.getParent()) {
			t.preConcatenate(((VisualMember) n).getTransform());
		}
		Point2D q;
		try {
			q = t.inverseTransform(p, null);
		} catch (Exception e) {
			return null;
		}
		for (int i = base.getChildCount() - 1; i >= 0; i--) {
			Object child = base.getChildAt(i);
			if (child instanceof VisualMember && ((VisualMember) child).contains(q)) return (VisualMember) child;
		}
		return null;
	}

	public void mouseDragged(MouseEvent e) {
		if (!mouseActive) return;
		Point2D p = vcp.transformToAbstract(e.getPoint());
		if (activeControls != null) {
			activeControls.processEvent(e, getLeadingMember(), p, vcp.getScreenTransform(), vcp.getRendererTransform());
			return;
		}
		if (band != null) {
			Rectangle old = vcp.getRendererTransform().createTransformedShape(band).getBounds();
			band.setFrameFromDiagonal(bandStart, p);
			Rectangle r = vcp.getRendererTransform().createTransformedShape(band).getBounds();
			r.add(old);
			r.grow(2, 2);
			vcp.getContentPanel().repaint(r);
			return;
		}
		if (dragging && lastPoint != null) {
			double dx = p.getX() - lastPoint.getX();
			double dy = p.getY() - lastPoint.getY();
			if (dx == 0 && dy == 0) return;
			move(dx, dy);
			lastPoint = p;
		}
	}

	/**
	 * Moves the selection, through the controls if one of them handles it, else through a
	 * TranslateAction that merges with the others of this drag. A canvas that constrains its
	 * children stops the selection at its edges.
	 */
	private void move(double dx, double dy) {
		VisualMember[] m = ControlUtils.getSelectedRoots(vcp.getSelectionModel());
		if (m.length == 0) return;
		VisualCanvas canvas = vcp.getCanvas();
		if (canvas.isConstrainingChildren()) {
			Rectangle2D r = ControlUtils.getBounds(m);
			if (r.getX() + dx < 0) dx = -r.getX();
			else if (r.getMaxX() + dx > canvas.getWidth()) dx = canvas.getWidth() - r.getMaxX();
			if (r.getY() + dy < 0) dy = -r.getY();
			else if (r.getMaxY() + dy > canvas.getHeight()) dy = canvas.getHeight() - r.getMaxY();
		}
		if (vcp.translate(dx, dy, eventKey)) return;
		try {
			com.t4l.visual.action.TranslateAction action = new com.t4l.visual.action.TranslateAction(vcp.getDocumentEditor(), m, dx, dy, eventKey);
			vcp.getActionManager().perform(action);
		} catch (Exception ex) {
		}
	}

	public void mouseReleased(MouseEvent e) {
		Point2D p = vcp.transformToAbstract(e.getPoint());
		if (activeControls != null) {
			activeControls.processEvent(e, getLeadingMember(), p, vcp.getScreenTransform(), vcp.getRendererTransform());
			activeControls = null;
			return;
		}
		if (band != null) {
			selectInside(band, e.isShiftDown());
			band = null;
			vcp.getContentPanel().repaint();
		}
		dragging = false;
		lastPoint = null;
	}

	/**
	 * Selects the selectable members of the canvas that lie inside the rectangle; with add, they
	 * join the current selection.
	 */
	private void selectInside(Rectangle2D r, boolean add) {
		VisualCanvas canvas = vcp.getCanvas();
		if (canvas == null || r.getWidth() <= 0 || r.getHeight() <= 0) return;
		Vector v = new Vector();
		if (add) {
			DocumentNode[] old = vcp.getSelectionModel().getSelection();
			for (int i = 0; i < old.length; i++) v.add(old[i]);
		}
		for (int i = 0; i < canvas.getChildCount(); i++) {
			VisualMember m = (VisualMember) canvas.getChildAt(i);
			if (vcp.isVisualComponentSelectable(m) && r.contains(m.getBounds()) && !v.contains(m)) v.add(m);
		}
		DocumentNode[] selection = new DocumentNode[v.size()];
		v.toArray(selection);
		vcp.getSelectionModel().setSelection(selection);
	}

	public void mouseMoved(MouseEvent e) {
		if (vcp.getCanvas() == null) return;
		Point2D p = vcp.transformToAbstract(e.getPoint());
		VisualComponent c = vcp.getComponentAtPoint(p, false, false);
		dispatch(e, c instanceof VisualMember ? (VisualMember) c : null, p);
		Cursor cursor = null;
		VisualComponentControls[] controls = vcp.getVisualComponentControls();
		for (int i = controls.length - 1; i >= 0 && cursor == null; i--) {
			cursor = controls[i].getCursor(e, p);
		}
		if (cursor == null) cursor = Cursor.getDefaultCursor();
		vcp.setContentCursor(cursor);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if (dispatch(e, getLeadingMember(), null) != null) {
			e.consume();
			return;
		}
		int code = e.getKeyCode();
		int dir = -1;
		if (code == KeyEvent.VK_UP) dir = SwingConstants.NORTH;
		else if (code == KeyEvent.VK_DOWN) dir = SwingConstants.SOUTH;
		else if (code == KeyEvent.VK_LEFT) dir = SwingConstants.WEST;
		else if (code == KeyEvent.VK_RIGHT) dir = SwingConstants.EAST;
		if (dir != -1 && vcp.getSelectionModel().getSelectionSize() > 0) {
			vcp.nudge(dir);
			e.consume();
		}
	}

	public void keyReleased(KeyEvent e) {
		if (dispatch(e, getLeadingMember(), null) != null) e.consume();
	}

	public void keyTyped(KeyEvent e) {
		if (dispatch(e, getLeadingMember(), null) != null) e.consume();
	}

	/**
	 * Paints one component and then the controls for it. A null component stands for the layer
	 * above all the members: the controls paint what belongs on top, and the rubber band is drawn.
	 * The canvas is painted without its members, which the panel paints one by one. A selected or
	 * indicated component gets an outline when the panel draws outlines for it.
	 */
	public void paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (c instanceof VisualCanvas) {
			((VisualCanvas) c).paint(g, false, false);
		} else if (c != null) {
			Graphics2D g2 = (Graphics2D) g.create();
			if (dragging && c.isSelected() && vcp.dragAlpha < 1) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, vcp.dragAlpha));
			c.paint(g2, false);
			g2.dispose();
			if ((c.isSelected() || c.isIndicated()) && vcp.isUsingControls() && vcp.isDrawingOutline(c)) {
				Shape s = c.getOutline(false);
				ControlUtils.paintOutline(g, s, screenTransform, abstractTransform, c.isSelected() ? vcp.selectionShadow : Color.gray);
			}
		}
		VisualComponentControls[] controls = vcp.getVisualComponentControls();
		for (int i = 0; i < controls.length; i++) {
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				controls[i].paint(g2, c, screenTransform, abstractTransform);
			} finally {
				g2.dispose();
			}
		}
		if (c == null && band != null && this.vcp == vcp) {
			AffineTransform old = g.getTransform();
			g.setTransform(screenTransform);
			g.setColor(bandColor);
			g.setStroke(bandStroke);
			g.draw(ControlUtils.toPixels(band, screenTransform, abstractTransform));
			g.setTransform(old);
		}
	}
}
