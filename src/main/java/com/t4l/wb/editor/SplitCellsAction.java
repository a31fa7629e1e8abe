/*
 * Splits table cells in the chosen direction as an undoable action, using file snapshots of the
 * table. The first doWork saves the table before and after split. Each later redo assigns the
 * saved result, and undoWork assigns the saved original.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTable;

import java.io.File;

/**
 *An action for splitting cells in a table.  This can be undone.
 */
class SplitCellsAction extends Action {
	File oldTable=null;
	File newTable=null;
	boolean horizontal;
	public SplitCellsAction(DocumentEditor de, VisualTable t, 
		boolean horizontal) throws LockedException 
	{
		super(de, new DocumentNode[] {t});
		this.horizontal=horizontal;
		setSelectionAfterAction(new DocumentNode[] {t});
	}
	protected boolean concatenateAfter(Action a) {
		return false;
	}

	protected void doWork() throws Exception {
		Object[] os = getChangedObjects();
		VisualTable t = (VisualTable) os[0];
		if (oldTable==null) 
			oldTable=writeObject(t);
		// A null newTable means split has not run yet; after that, the snapshot is reused.
		if (newTable==null) {
			t.split(horizontal);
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
