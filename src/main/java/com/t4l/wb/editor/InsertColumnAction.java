/*
 * Undoable insertion of a column at index i into a table, which keeps serialized snapshots of the
 * table from before and after the edit.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTable;

import java.io.File;

class InsertColumnAction extends Action {

    File oldTable;
    File newTable = null;
    int i;

    public InsertColumnAction(DocumentEditor docEditor, VisualTable t, int i) throws LockedException {
        super(docEditor, new DocumentNode[] { t }, new DocumentNode[] { t }, new DocumentNode[] { t });
        this.i = i;
    }

    protected boolean concatenateAfter(Action earlierAction) {
        return false;
    }

    protected void doWork() throws Exception {

        Object[] changed = getChangedObjects();

        VisualTable table = (VisualTable) changed[0];

        // The column is inserted only on the first run; later runs (redo) load the saved result,
        // so the table never gets a second new column.
        if (newTable == null) {
            if (oldTable == null)
                oldTable = writeObject(table);
            table.insertColumn(i);
            newTable = writeObject(table);
        } else {
            table.assign(readObject(newTable));
        }

    }

    protected void undoWork() throws Exception {
        Object[] changed = getChangedObjects();

        VisualTable table = (VisualTable) changed[0];

        // Undo replaces the table's contents with the before-snapshot rather than removing the
        // column.
        table.assign(readObject(oldTable));
    }

}
