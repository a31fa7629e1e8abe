package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.CustomInputDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransformAction;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Turns the selection as one piece about the centre of its combined bounds. Angles are in
 * degrees, clockwise on screen.
 */
public abstract class RotatableEditor extends Editor {

	/** The step of rotateClockwise and rotateCounterClockwise, in degrees. */
	public static final float ROTATE_STEP = 90;

	protected ApplicationFrame frame;

	public RotatableEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel());
		this.frame = frame;
	}

	public DocumentEditor getSelectedDocumentEditor() {
		return frame.getDocumentManager().getSelectedDocumentEditor();
	}

	public boolean shouldShow() {
		DocumentNode[] sel = getSelectionModel().getSelection();
		for (int i = 0; i < sel.length; i++)
			if (!acceptsObject(sel[i]))
				return false;
		return sel.length > 0;
	}

	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualMember && !(obj instanceof VisualCanvas);
	}

	/**
	 * The rotation of the leading member, in degrees; 0 without one.
	 */
	public float getRotation() {
		DocumentNode lead = getLeadingSelection();
		if (lead instanceof VisualMember)
			return ((VisualMember) lead).getRotation();
		return 0;
	}

	public void rotateClockwise() {
		rotate(ROTATE_STEP);
	}

	public void rotateCounterClockwise() {
		rotate(-ROTATE_STEP);
	}

	public boolean rotate(float degrees) {
		return rotate(degrees, false, null);
	}

	/**
	 * Turns the selection by the angle, or, when absolute, until the leading member has that
	 * rotation. Turns with equal event keys are undone together.
	 */
	public boolean rotate(float degrees, boolean absolute, Object eventKey) {
		float delta = absolute ? degrees - getRotation() : degrees;
		DocumentNode[] sel = getSelectionModel().getSelection();
		DocumentEditor docEditor = getSelectedDocumentEditor();
		if (delta == 0 || sel.length == 0 || !(docEditor instanceof VisualDocumentEditor))
			return false;
		Rectangle2D r = ((VisualDocumentEditor) docEditor).getBounds(sel);
		if (r == null)
			return false;
		Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());
		AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(delta), center.getX(), center.getY());
		return transform(sel, t, eventKey);
	}

	/**
	 * Asks for an angle, in degrees, and turns the selection by it. Returns false when the dialog
	 * is cancelled or the text is not a number.
	 */
	public boolean rotate(String dialogTitle) {
		CustomInputDialog dialog = new CustomInputDialog(frame, dialogTitle, Strings.getDefaultStrings().get("ROTATE_LABEL"), "0");
		dialog.setVisible(true);
		if (dialog.getReturnVal() != 1)
			return false;
		try {
			return rotate(Float.parseFloat(dialog.getText().trim()));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Applies the transform on top of each node's own; locked nodes are left out.
	 */
	public boolean transform(DocumentNode[] nodes, AffineTransform t, Object eventKey) {
		DocumentEditor docEditor = getSelectedDocumentEditor();
		if (docEditor == null || SetTransformAction.isolateVisualMembers(nodes).length == 0)
			return false;
		try {
			docEditor.getActionManager().perform(new SetTransformAction(docEditor, nodes, t, false, eventKey));
			return true;
		} catch (LockedException e) {
			return false;
		}
	}
}
