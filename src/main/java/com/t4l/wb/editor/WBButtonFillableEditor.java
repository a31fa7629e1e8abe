/*
 * A fill editor for buttons. It accepts button groups and members whose parent group is a button,
 * except objects the ungroup editor accepts. Fills are applied to the first shape found
 * depth-first inside each selected group rather than to the selected items, and selected items
 * that aren't groups are dropped. File fills are hidden in share mode.
 */
package com.t4l.wb.editor;

import com.t4l.awt.Fillable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicColorFillableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.wb.WebBlenderFrame;

public class WBButtonFillableEditor extends BasicColorFillableEditor {

	ApplicationFrame frame;

	public WBButtonFillableEditor(ApplicationFrame f) {
		super(f);
		this.frame = f;
	}
	
	public boolean acceptsObject(Object obj) {
		if (WBUngroupEditor.accepts(obj)) return false;
		if (obj instanceof VisualMember) {
			VisualGroup g = ((VisualMember) obj).getParentGroup((VisualMember) obj);
			if (g != null && g.isButton()) return true;
		}
		if (obj instanceof VisualGroup) {
			VisualGroup g = (VisualGroup) obj;
			if (g.isButton()) return true;
		}
		return false;
	}

	/**
	 * Checks children in order and descends into nested groups, returning the first shape at any
	 * depth, or null when there is none.
	 */
	private VisualShape findFirstShape(VisualGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			VisualMember m = (VisualMember) g.getChildAt(i);
			if (m instanceof VisualShape) return (VisualShape) m;
			if (m instanceof VisualGroup) {
				VisualShape v = findFirstShape((VisualGroup) m);
				if (v != null) return v;
			}
		}
		return null;
	}

    public boolean showFileFills() {
        if (frame == null) return false;
        return !((WebBlenderFrame) frame).isShareMode();
    }

	public Fillable getLeadFillable() {
		// Returns the first Fillable among getFillables, or null when there are none.
		Object[] obj = getFillables();
		if (obj.length == 0) return null;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof Fillable) return (Fillable) obj[i];
		}
		return null;
	}

	public DocumentNode[] getFillables() {
		// The first pass replaces each entry with its group's first shape, or null, and counts the
		// non-nulls. The second pass compacts these into an array of exactly that size. For
		// example, a group with a shape, a text box and an empty group give a one-element result.
		DocumentNode[] sel = getSelectionModel().getSelection();
		int count = 0;
		for (int i = 0; i < sel.length; i++) {
			if (sel[i] instanceof VisualGroup) {
				sel[i] = findFirstShape((VisualGroup) sel[i]);
				if (sel[i] != null) count++;
			} else {
				sel[i] = null;
			}
		}
		DocumentNode[] tor = new DocumentNode[count];
		count = 0;
		for (int i = 0; i < sel.length; i++) {
			if (sel[i] != null) tor[count++] = sel[i];
		}
		return tor;
	}
	
}
