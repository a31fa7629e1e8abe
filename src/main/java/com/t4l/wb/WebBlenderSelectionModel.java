/*
 * Selection model for the frame that never lets the canvas group be selected and treats an empty
 * selection as a selection of the frame's canvas. Any group entry is swapped for the canvas before
 * the superclass records the selection. When the debugger's selection mask is on, each successful
 * selection change and each addition prints the canvas document's tree positions and a stack
 * trace.
 */
package com.t4l.wb;

import com.t4l.debug.Debugger;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

final class WebBlenderSelectionModel extends SimpleSelectionModel {
    WebBlenderSelectionModel(WebBlenderFrame blender) {
        this.blender = blender;
    }

    public boolean setSelection(DocumentNode[] nodes) {
        // Null or empty input falls back to the canvas alone; with no canvas, null returns false
        // while an empty array still goes to the superclass.
        if (nodes == null || nodes.length == 0) {
            VisualCanvas vc = blender.getCanvas();
            if (vc != null)
                nodes = new DocumentNode[]{blender.getCanvas()};
        }
        if (nodes == null)
            return false;
        if (nodes.length > 0) {
            boolean warning = false;
            for (int i = 0; i < nodes.length; i++)
                if (nodes[i] instanceof VisualCanvasGroup) {
                    // Writes into the caller's own array, so the caller sees the swap; the debug
                    // warning prints once per call however many groups appear.
                    nodes[i] = blender.getCanvas();
                    if (!warning && Debugger.isDebugging()) {
                        warning = true;
                        System.err.println("Warning: the canvas group is being selected.");
                        Thread.dumpStack();
                    }
                }
        }
        boolean selected = super.setSelection(nodes);
        // The tree dump follows only a selection the superclass reports as made.
        if (selected && Debugger.getMask(Debugger.SELECTION_MASK)) {
            TreePosition.println(blender.getCanvas().getDocument(), System.err);
            Thread.dumpStack();
        }
        return selected;
    }

    public void addObjects(DocumentNode[] nodes) {
        super.addObjects(nodes);
        if (Debugger.getMask(Debugger.SELECTION_MASK)) {
            TreePosition.println(blender.getCanvas().getDocument(), System.err);
            Thread.dumpStack();
        }
    }

    final WebBlenderFrame blender;
}
