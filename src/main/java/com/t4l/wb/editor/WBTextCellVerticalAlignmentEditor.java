/*
 * Decides where the vertical-alignment editor applies: a text box, alone or wrapped in a scroll
 * pane, counts only when it sits inside a table, and the editor shows only when every leaf of the
 * selection counts.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextVerticalAlignmentEditor;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;

public class WBTextCellVerticalAlignmentEditor extends BasicTextVerticalAlignmentEditor {

	public WBTextCellVerticalAlignmentEditor(ApplicationFrame f) {
		super(f, false);
	}

	@Override
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if (!(obj instanceof VisualTextBox)) return false;
		VisualTextBox tb = (VisualTextBox)obj;
		Object p;
		// A text box held by a scroll pane sits two levels below the table, so its grandparent is
		// tested instead of its parent.
		if (tb.getParent() instanceof VisualScrollPane) p = tb.getParent().getParent(); else p = tb.getParent();
		return (p instanceof VisualTable);
	}

	@Override
	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getLeafObjects();
		// With an empty selection the loop never runs, so the editor is shown.
		for (int i=0; i < obj.length; i++) {
			if (!acceptsObject(obj[i])) return false;
		}
		return true;
	}

}
