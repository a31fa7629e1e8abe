/*
 * A flip editor that decides which selected members can be flipped, treating text inside a button
 * group as the button group itself. A flip first goes to active transform controls; if they don't
 * handle it, a FlipAction is performed on the selected document editor's action manager.
 * shouldShow hides the editor when more than one selected leaf lies inside a table. getObjects
 * builds the distinct flip targets through getButtonGroup, which relies on acceptsObject.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasDropShadow;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFlipEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.controls.VisualTransformControls;

import java.util.Vector;

/**
*  Editor for flipping content horizontally or vertically.
*/
public class WBBasicFlipEditor extends BasicFlipEditor {

	ApplicationFrame appFrame;

	/**
	*  Constructor for WBBasicFlipEditor
	*
	* @param  f     Application Frame
	*/
	public WBBasicFlipEditor(ApplicationFrame f) {
		super(f);
		appFrame = f;
	}

	/*
	*  Will this editor show up
	*/
	public boolean shouldShow() {
		// The base class must allow showing first. Then leaves inside tables are counted: two
		// selected table cells give 2 and hide the editor, while a single cell keeps it shown.
		boolean tor = super.shouldShow();
		if (!tor) return false;
		Object[] sel = getSelectionModel().getLeafObjects();
		int countTable = 0;
		for (int i = 0; i < sel.length; i++) {
			DocumentNode d = (DocumentNode) sel[i];
			if (d.isDescendantOf(VisualTable.class)) countTable++;
		}
		if (countTable > 1) return false;	
			
		return tor;
	}
	
	/**
	*  Will this editor accept this object?
	*
	* @param  obj  the object to check
	* @return      true if the object can be flipped by this editor
	*/
	public boolean acceptsObject(Object obj) {
		// Order matters. Objects the ungroup editor accepts are refused first, and shapes inside a
		// table are refused next. A member of a button group is then accepted before the
		// heavyweight check, so a heavyweight member inside a button is still accepted.
		if (WBUngroupEditor.accepts(obj)) return false;
		DocumentNode d = (DocumentNode) obj;
		if (d instanceof VisualShape) {
			if (d.isDescendantOf(VisualTable.class)) return false;
		}
		if (obj instanceof VisualMember) {
			VisualGroup g = ((VisualMember) obj).getParentGroup((VisualMember) obj);
			if (g != null && g.isButton()) return true;
		}
		if (obj instanceof HeavyweightVisualMember) return false;
		return super.acceptsObject(obj);
	}

	/**
	*  Flips horizontally
	*/
	public void flipHorizontal() {
		// If transform controls exist and report that they handled the flip, no FlipAction is
		// built.
		VisualTransformControls vtc = getVisualTransformControls();
		if (vtc != null) {
			if (vtc.flipHorizontal()) return;
		}
		FlipAction action = null;
		// A LockedException is swallowed, so a locked target simply doesn't flip. Passing true
		// selects a horizontal flip (flipVertical passes false), and the selection after the
		// action is set to the selection before it.
		try {
			action = new FlipAction(appFrame.getDocumentEditor(), getObjects(), true);
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			appFrame.getDocumentManager().getSelectedDocumentEditor().getActionManager().perform(action);
		} catch (LockedException exc) {
		}
	}

	/**
	*  Flips vertically
	*/
	public void flipVertical() {
		VisualTransformControls vtc = getVisualTransformControls();
		if (vtc != null) {
			if (vtc.flipVertical()) return;
		}
		FlipAction action = null;
		try {
			action = new FlipAction(appFrame.getDocumentEditor(), getObjects(), false);
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			appFrame.getDocumentManager().getSelectedDocumentEditor().getActionManager().perform(action);
		} catch (LockedException exc) {
		}
	}
	
	/**
	*  Gets the selected members to flip
	*
	* @return    the members to flip, or null if there are none
	*/
	public VisualMember[] getObjects() {
		// Each leaf is mapped through getButtonGroup and kept only if it implements HasDropShadow,
		// which also drops nulls. contains() removes duplicates, so two text boxes in one button
		// give a single entry. Returns null rather than an empty array when nothing qualifies.
		Vector v = new Vector();
		Object[] sel = appFrame.getSelectionModel().getLeafObjects();
		for (int i = 0; i < sel.length; i++) {
			VisualMember m = getButtonGroup((VisualMember) sel[i]);
			if (m instanceof HasDropShadow && !v.contains(m)) v.add(m);
		}
		if (v.size() == 0) return null;
		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}

	/**
	 * An accepted text box or scroll pane maps to its parent button group, or to null when it
	 * isn't in a button. Other accepted members map to themselves, and rejected objects map to
	 * null.
	 */
	protected VisualMember getButtonGroup(VisualMember m) {
		if (acceptsObject(m)) {
			if (m instanceof VisualTextBox || m instanceof VisualScrollPane) {
				VisualGroup g = m.getParentGroup(m);
				if (g != null && g.isButton()) return g;
			} else {
				return m;
			}
		}
		return null;
	}
}
