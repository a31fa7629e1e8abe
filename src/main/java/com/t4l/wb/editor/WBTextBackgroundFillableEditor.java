/*
 * Shows the background-fill option for text boxes, including one held as the first child of a
 * scroll pane, with the fill optional and its menu item hidden.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicBackgroundFillableEditor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Insets;

public class WBTextBackgroundFillableEditor extends BasicBackgroundFillableEditor {
  public boolean isMenuItemVisible() { return false; }
  public WBTextBackgroundFillableEditor(ApplicationFrame frame) {
    super(frame);
  }
  public Insets getLabelInsets() {
    return indentInsets;
  }
  public String getLabelText() {
    return Strings.getDefaultStrings().get("backgroundFillableEditorShowBackgroundLabel");
  }
   public boolean acceptsObject(Object obj) {
     // Anything WBUngroupEditor accepts is rejected before the text-box checks run.
     if (WBUngroupEditor.accepts(obj)) return false;
      if (obj instanceof VisualScrollPane) {
        obj = ((VisualScrollPane)obj).getChildAt(0);
      }
      if (obj instanceof VisualTextBox) {
        return true;
      }
      return false;
    }
    public boolean isBackgroundFillOptional() {
      return true;
    }
}
