/*
 * Limits the text-color fill editor to text boxes, unwrapping a scroll pane first, and rejects any
 * text box whose parent group is a button. The editor shows when the selection has at least one
 * such box and no other non-null leaf. The fill is always required, and its label comes from the
 * shared default strings.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicColorFillableEditor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.util.Locale;

public class WBTextColorEditor extends BasicColorFillableEditor {

	public WBTextColorEditor(ApplicationFrame f) {
		super(f);
	}

	@Override
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if (obj instanceof VisualTextBox) {
			VisualGroup g = ((VisualTextBox)obj).getParentGroup((VisualTextBox)obj);
			if (g != null && g.isButton()) return false;
			return true;
		}
		return false;
	}

	@Override
	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getLeafObjects();
		int ctr = 0;
		for (int i=0; i < obj.length; i++) {
			// Null entries in the selection are skipped.
			if (obj[i]==null) {
				continue;
			} else if (!acceptsObject(obj[i])) {
				return false;
			}
			ctr++;
		}
		// ctr counts only accepted non-null entries, so an empty or all-null selection hides the
		// editor.
		if (ctr>0) return true;
		return false;
	}

	@Override
	public String getFillLabelText() {
		// The shared strings object can have its locale changed elsewhere (the ungroup panel sets
		// it), so it is reset to the system default before each lookup.
		Strings.getDefaultStrings().setLocale(Locale.getDefault());
		return Strings.getDefaultStrings().get("textColorLabel");
	}

	@Override
	public boolean isFillRequired() {
		return true;
	}
}
