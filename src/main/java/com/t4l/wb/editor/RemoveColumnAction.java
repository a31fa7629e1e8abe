/*
 * Removes one column from a VisualTable as an undoable action by saving snapshots of the table to
 * files. The first doWork saves the table before and after removeColumn. Later redos restore the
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
 *This undoable action is for removing a column from a VisualTable.
 */
class RemoveColumnAction extends Action {
	
	File oldTable;
	File newTable=null;
	int column;
	
	public RemoveColumnAction(DocumentEditor de, VisualTable t, int column)
		throws LockedException 
	{
		super(de, new DocumentNode[] { t }, new DocumentNode[] { t }, 
			new DocumentNode[] { t });
		this.column=column;
	}
	protected boolean concatenateAfter(Action a) {
		return false;
	}
	protected void doWork() throws Exception {
		Object[] os = getChangedObjects();
		VisualTable t = (VisualTable) os[0];
		// Redo replays the saved result instead of running removeColumn again.
		if (newTable==null) {
			if (oldTable==null)
				oldTable=writeObject(t);
			t.removeColumn(column);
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
