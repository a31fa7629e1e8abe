/*
 * Changes a table's row or column percents as an undoable action; drags sharing an equal non-null
 * event key merge into one step. Merging copies the earlier action's saved percents, so doWork
 * reads the table's current percents only when none were inherited, and undo returns to the values
 * from before the first drag.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTable;

/**
 * Represents drag operations of divider location.
 */
class DragTableDividerAction extends Action {
	Object eventKey;
	boolean rows;
	/**
	 * percents is what doWork sets; oldPercents is what undoWork restores.
	 */
	float percents[],oldPercents[];

	public DragTableDividerAction(final DocumentEditor docEditor,final VisualTable t,final boolean rows,final float[] percents,final Object eventKey) throws LockedException {
        super(
        	docEditor,
			new DocumentNode[]{t},
			new DocumentNode[]{t},
        	new DocumentNode[]{t});
        this.rows=rows;
        this.percents=percents;
        this.eventKey=eventKey;
    }

	protected boolean concatenateAfter(Action earlierAction) {
    	// The cast assumes the earlier action is also a DragTableDividerAction.
    	DragTableDividerAction a = (DragTableDividerAction)earlierAction;
    	if(a.eventKey==null || eventKey==null)return false;
    	if(!eventKey.equals(a.eventKey))return false;

    	//Keep the original percents recorded by the earlier action
    	oldPercents=a.oldPercents;

    	return true;
    }

	protected void doWork() throws Exception {
    	Object obj[] = getChangedObjects();
    	VisualTable t = (VisualTable)obj[0];

    	if(oldPercents==null){
	    	if(rows)oldPercents=t.getRowPercents();
	    	else oldPercents=t.getColPercents();
	    }

    	if(rows)t.setRowPercents(percents);
    	else t.setColPercents(percents);
    }

    protected void undoWork() throws Exception {
    	Object obj[] = getChangedObjects();
    	VisualTable t = (VisualTable)obj[0];
    	if(rows)t.setRowPercents(oldPercents);
    	else t.setColPercents(oldPercents);
    }

}
