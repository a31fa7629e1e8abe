/*
 * Reuses BasicStrokeColorEditor for table borders, accepting only VisualTable objects and
 * supplying table-border label and tooltip text from the default strings; all editing is left to
 * the superclass.
 */
package com.t4l.wb.editor;

import com.t4l.editor.gui.BasicStrokeColorEditor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTable;
import com.t4l.wb.WebBlenderFrame;

/**
 * A BasicStrokeColorEditor that edits tables ONLY.
 *  
 */
public class WBTableBorderColorEditor extends BasicStrokeColorEditor {
    public WBTableBorderColorEditor(WebBlenderFrame f) {
        super(f);
    }

    public boolean acceptsObject(Object obj) {
        return (obj instanceof VisualTable);
    }

    public String getCheckboxToolTip() {
        return (Strings.getDefaultStrings().get("tableBorderButtonToolTip"));
    }

    public String getLabelText() {
        return (Strings.getDefaultStrings().get("tableBorderLabel"));
    }
}
