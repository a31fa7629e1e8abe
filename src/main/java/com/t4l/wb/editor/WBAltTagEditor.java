package com.t4l.wb.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.AltTagEditor;

public class WBAltTagEditor extends AltTagEditor
{
  public WBAltTagEditor(SelectionModel selectionModel, DocumentManager docManager)
  {
    super(selectionModel, docManager);
  }

  /**
   * Objects that WBUngroupEditor.accepts are rejected first. Everything else follows the
   * AltTagEditor rule.
   */
  public boolean acceptsObject(Object obj)
  {
    // First, reject any objects accepted by the ungroup editor
    if (WBUngroupEditor.accepts(obj)) return false;

    // Otherwise, defer to the default check
    return super.acceptsObject(obj);
  }
}
