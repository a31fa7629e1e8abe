package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Crops members: gives them a clipping shape, removes it, and switches the canvas into cropping
 * mode, where the crop is dragged into shape.
 */
public abstract class CropImageEditor extends Editor {

	/** The default crop leaves out this part of the width and height on each side. */
	public static final double DEFAULT_CROP_INSET = 0.1;

	protected ApplicationFrame frame;

	public CropImageEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel());
		this.frame = frame;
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
	 * The selected members that can be cropped.
	 */
	public VisualMember[] getMembers() {
		DocumentNode[] sel = getSelectionModel().getSelection();
		int ctr = 0;
		for (int i = 0; i < sel.length; i++)
			if (acceptsObject(sel[i]))
				ctr++;
		VisualMember[] m = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < sel.length; i++)
			if (acceptsObject(sel[i]))
				m[ctr++] = (VisualMember) sel[i];
		return m;
	}

	/**
	 * True when the leading member has a crop.
	 */
	public boolean hasCropping() {
		DocumentNode lead = getLeadingSelection();
		return lead instanceof VisualMember && ((VisualMember) lead).getClipping() != null;
	}

	/**
	 * True while the canvas is in cropping mode.
	 */
	public boolean isCropping() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		return vcp != null && vcp.getMode() == VisualCanvasPanel.CROPPING_MODE;
	}

	/**
	 * Turns cropping mode on, or back to the plain selection mode.
	 */
	public void setCropping(boolean b) {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp == null || b == isCropping())
			return;
		vcp.setMode(b ? VisualCanvasPanel.CROPPING_MODE : VisualCanvasPanel.NO_MODE);
	}

	/**
	 * Crops the selected members to the shape, in document coordinates; null removes their crop.
	 * Crops with equal event keys are undone together.
	 */
	public boolean setCropping(Shape clip, Object eventKey) {
		DocumentEditor docEditor = frame.getDocumentManager().getSelectedDocumentEditor();
		VisualMember[] members = getMembers();
		if (docEditor == null || members.length == 0)
			return false;
		try {
			docEditor.getActionManager().perform(new SetClipAction(docEditor, members, clip, eventKey));
			return true;
		} catch (LockedException e) {
			return false;
		}
	}

	/**
	 * Crops each selected member to its own bounds less DEFAULT_CROP_INSET on every side, and
	 * turns cropping mode on so the crop can be adjusted.
	 */
	public boolean setDefaultCropping() {
		DocumentEditor docEditor = frame.getDocumentManager().getSelectedDocumentEditor();
		VisualMember[] members = getMembers();
		if (docEditor == null || members.length == 0)
			return false;
		try {
			SetClipAction[] actions = new SetClipAction[members.length];
			for (int i = 0; i < members.length; i++) {
				Rectangle2D r = members[i].getBounds();
				double dx = r.getWidth() * DEFAULT_CROP_INSET, dy = r.getHeight() * DEFAULT_CROP_INSET;
				Rectangle2D clip = new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth() - 2 * dx, r.getHeight() - 2 * dy);
				actions[i] = new SetClipAction(docEditor, new VisualMember[] { members[i] }, clip, null);
			}
			docEditor.getActionManager().perform(actions.length == 1 ? (com.t4l.action.Action) actions[0] : new com.t4l.action.CombinedAction(actions));
		} catch (LockedException e) {
			return false;
		}
		setCropping(true);
		return true;
	}
}
