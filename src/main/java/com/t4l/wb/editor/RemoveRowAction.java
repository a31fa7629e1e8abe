/*
 * Removes one row from a VisualTable as an undoable action by saving snapshots of the table to
 * files. The first doWork saves the table before and after removeRow. Later redos restore the
 * after-snapshot with assign, and undoWork restores the before-snapshot.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTable;

import java.io.File;

/**
 *This undoable action is for removing a row from a VisualTable.
 */
class RemoveRowAction extends Action {
	
	File oldTable;
	File newTable=null;
	int row;
	
	public RemoveRowAction(DocumentEditor de, VisualTable t, int row)
		throws LockedException 
	{
		super(de, new DocumentNode[] { t }, new DocumentNode[] { t }, 
			new DocumentNode[] { t });
		this.row=row;
	}
	protected boolean concatenateAfter(Action a) {
		return false;
	}
	protected void doWork() throws Exception {
		Object[] os = getChangedObjects();
		VisualTable t = (VisualTable) os[0];
		// Redo replays the saved result instead of running removeRow again.
		if (newTable==null) {
			if (oldTable==null)
				oldTable=writeObject(t);
			t.removeRow(row);
			newTable=writeObject(t);
		} else {
			t.assign(readObject(newTable));
		}
	}
	protected void undoWork() throws Exception {
		Object[] os = getChangedObjects();
		VisualTable t = (VisualTable) os[0];
		t.assign(readObject(oldTable));
	}
}
