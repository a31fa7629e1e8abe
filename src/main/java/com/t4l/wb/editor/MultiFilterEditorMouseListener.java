/*
 * On each mouse press, stores a new Long of the current time as the editor's event key.
 */
package com.t4l.wb.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MultiFilterEditorMouseListener extends MouseAdapter {
    final MultiFilterEditor editor;
    MultiFilterEditorMouseListener(MultiFilterEditor editor) {
        this.editor = editor;
    }
    public void mousePressed(MouseEvent e) {
        editor.mfeEventKey = new Long(System.currentTimeMillis());
    }
}
