/*
 * A text-alignment editor that refuses buttons: both a button group itself and a text box, bare or
 * wrapped in a scroll pane, whose parent group is a button. All other objects fall through to the
 * base class's acceptance check.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextAlignmentEditor;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

public class WBBasicTextAlignmentEditor extends BasicTextAlignmentEditor {

	public WBBasicTextAlignmentEditor(ApplicationFrame f) {
		super(f);
	}
	
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualTextBox) {
			VisualGroup g = ((VisualTextBox) obj).getParentGroup((VisualTextBox) obj);
			if (g != null && g.isButton()) return false;
		}
		if (obj instanceof VisualGroup && ((VisualGroup) obj).isButton()) return false;
		return super.acceptsObject(obj);
	}
	
}
