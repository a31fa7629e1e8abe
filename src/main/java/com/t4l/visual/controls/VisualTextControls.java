package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * Text editing in a selected VisualTextBox (or the text box in a selected scroll pane). A double
 * click starts editing; while editing, presses and drags place the caret and select text, typed
 * characters, backspace and delete are undoable VisualTextBoxKeyActions, the arrow, home and end
 * keys move the caret, and escape ends the editing.
 */
public class VisualTextControls extends VisualComponentControls {
	VisualCanvasPanel vcp;
	DocumentEditor docEditor;
	/** The text box that took the last press. */
	VisualTextBox mouseBox;

	public VisualTextControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
	}

	/** The text box a node stands for: itself, or the text box a scroll pane shows. */
	static VisualTextBox getTextBox(Object obj) {
		while (obj instanceof VisualScrollPane && ((VisualScrollPane) obj).getChildCount() > 0) obj = ((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualTextBox) return (VisualTextBox) obj;
		return null;
	}

	/** The unlocked text box of the leading selection, or null. */
	VisualTextBox getSelectedTextBox() {
		if (vcp.getMode() != VisualCanvasPanel.NO_MODE) return null;
		VisualTextBox tb = getTextBox(vcp.getSelectionModel().getLeadingSelection());
		if (tb == null || tb.isLocked()) return null;
		return tb;
	}

	/** The text box of the leading selection while it is being edited, or null. */
	VisualTextBox getEditingTextBox() {
		VisualTextBox tb = getSelectedTextBox();
		if (tb != null && tb.isEditing()) return tb;
		return null;
	}

	/** Returns the point in the text box's own units. */
	static Point2D toBox(VisualTextBox tb, Point2D p) {
		try {
			return tb.getTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			return p;
		}
	}

	/** True if p lies in the text box's bounds. */
	static boolean inside(VisualTextBox tb, Point2D p) {
		return tb.getBounds(false, false).contains(toBox(tb, p));
	}

	public boolean contains(VisualComponent c, Point2D p) {
		VisualTextBox tb = getEditingTextBox();
		if (c == null || tb == null || (c != tb && !c.isAncestorOf(tb))) return false;
		return inside(tb, p);
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		VisualTextBox tb = getEditingTextBox();
		if (tb != null && inside(tb, p)) return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
		return null;
	}

	public boolean processEvent(AWTEvent e, VisualMember obj, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (e instanceof MouseEvent) return mouseEvent((MouseEvent) e, p);
		if (e instanceof KeyEvent) return keyEvent((KeyEvent) e);
		return false;
	}

	private boolean mouseEvent(MouseEvent e, Point2D p) {
		if (p == null) return false;
		int id = e.getID();
		if (id == MouseEvent.MOUSE_PRESSED) {
			VisualTextBox tb = getSelectedTextBox();
			mouseBox = null;
			if (tb == null || !inside(tb, p)) return false;
			if (!tb.isEditing() && e.getClickCount() < 2) return false;
			if (tb.handleMouseEvent(e, toBox(tb, p))) {
				mouseBox = tb;
				vcp.getRepaintable().repaint(tb);
				return true;
			}
			return false;
		} else if ((id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_RELEASED) && mouseBox != null) {
			mouseBox.handleMouseEvent(e, toBox(mouseBox, p));
			vcp.getRepaintable().repaint(mouseBox);
			if (id == MouseEvent.MOUSE_RELEASED) mouseBox = null;
			return true;
		}
		return false;
	}

	private boolean keyEvent(KeyEvent e) {
		VisualTextBox tb = getEditingTextBox();
		if (tb == null) return false;
		if (VisualTextBoxKeyAction.isEdit(e)) {
			try {
				vcp.getActionManager().perform(new VisualTextBoxKeyAction(docEditor, tb, e));
			} catch (Exception ex) {
			}
			return true;
		}
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				tb.setEditing(false);
				vcp.getRepaintable().repaint(tb);
				return true;
			}
			if (tb.processSpecialKey(e.getKeyCode(), e.isShiftDown())) {
				vcp.getRepaintable().repaint(tb);
				return true;
			}
		}
		// Other keys typed into the text, such as shortcuts, are left to the menus.
		return e.getID() == KeyEvent.KEY_TYPED && !e.isControlDown() && !e.isMetaDown();
	}

	/**
	 * While a text box is edited, selects all of its text.
	 */
	public boolean selectAll() {
		VisualTextBox tb = getEditingTextBox();
		if (tb == null) return false;
		tb.setSelection(0, tb.getTextLength());
		vcp.getRepaintable().repaint(tb);
		return true;
	}

	/**
	 * While a text box is edited, ends the editing instead of clearing the selection.
	 */
	public boolean unselect() {
		VisualTextBox tb = getEditingTextBox();
		if (tb == null) return false;
		tb.setEditing(false);
		vcp.getRepaintable().repaint(tb);
		return true;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	public Rectangle getBounds(VisualComponent c) {
		return null;
	}

	/**
	 * A text box draws its own caret and selection, so nothing is added.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}
}
