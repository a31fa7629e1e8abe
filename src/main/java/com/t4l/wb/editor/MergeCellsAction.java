/*
 * Undoable cell merge in a table, with serialized snapshots of the table from before and after.
 * The first run merges the cells, saves the result and selects the merged cell together with its
 * ancestors; later runs reload the after-snapshot, and undo reloads the before-snapshot.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;

import java.io.File;
import java.util.Vector;

class MergeCellsAction extends Action {

    File oldTable = null;
    File newTable = null;

    public MergeCellsAction(DocumentEditor docEditor, VisualTable t) throws LockedException {
        super(docEditor, new DocumentNode[] { t });
    }

    protected boolean concatenateAfter(Action earlierAction) {
        return false;
    }

    protected void doWork() throws Exception {

        Object[] changed = getChangedObjects();

        VisualTable table = (VisualTable) changed[0];

        // The before-snapshot is taken only once, so however often undo and redo alternate, undo
        // returns the table to how it was before the first merge.
        if (oldTable == null)
            oldTable = writeObject(table);

        if (newTable == null) {
            VisualComponent t = table.mergeCells();
            newTable = writeObject(table);

            // select the merged cell and its ancestors up to the canvas
            Vector<Object> v = new Vector<Object>();
            // When the merge returns a scroll pane, its first child goes into the selection ahead
            // of the pane itself.
            if (t instanceof VisualScrollPane)
                v.add(((VisualScrollPane) t).getChildAt(0));
            // The canvas is left out of the selection, and a null parent or a null merge result
            // ends the walk.
            while ((t != null) && (!(t instanceof VisualCanvas))) {
                v.add(t);
                t = (VisualComponent) t.getParent();
            }

            VisualMember[] array = v.toArray(new VisualMember[v.size()]);
            setSelectionAfterAction(array);

        } else {
            table.assign(readObject(newTable));
        }

    }

    protected void undoWork() throws Exception {

        Object[] changed = getChangedObjects();

        VisualTable table = (VisualTable) changed[0];

        table.assign(readObject(oldTable));
    }

}
