/*
 * Replaces the member in one table cell as an undoable action. The new member is serialized at
 * construction and read back on each doWork, while the old member is serialized on the first
 * doWork only. undoWork swaps the cell's current member for a copy of the old one at the same
 * child index. Both directions rewrite every grid slot that held the removed member.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

import java.io.File;

/**
 * Removes a VisualTable cell and replaces it with a visual member.
 */
class ReplaceCellAction extends Action {
	int row,col;
	File newMember;
	File oldMember;

	public ReplaceCellAction(DocumentEditor docEditor,VisualTable table,int col,int row,VisualMember newGuy) throws LockedException {
        super(
        	docEditor,
			new DocumentNode[]{table.getChildAt(col,row),table},
        	new DocumentNode[]{table},
        	new DocumentNode[]{table});
        this.col=col;
        this.row=row;
        newMember=writeObject(newGuy);
	}

    protected boolean concatenateAfter(Action earlierAction) {
    	return false;
    }

    protected void doWork() throws Exception {
    	Object obj[] = getChangedObjects();

        VisualTable table=null;
        // Finds the single table among the changed objects, which include the cell and the table;
        // a second, different table throws.
        for(int j=0;j<obj.length;j++){
            if(obj[j] instanceof VisualTable){
				if(table==obj[j]){
					//Do nothing; repeat object
				}
				else if(table!=null) {
					throw new IllegalArgumentException(
						"You cannot insert a table inside a table.");
				}
				else {
					table=(VisualTable)obj[j];
				}
            }
        }

        // loc is indexed [col][row], matching the constructor's argument order.
        VisualMember loc[][]=table.getChildLocations();
        int i=table.getIndex(loc[col][row]);
        if(oldMember==null)oldMember=writeObject(table.getChildAt(i));

        VisualMember w=loc[col][row];
        table.remove(i);
        VisualMember m=(VisualMember)readObject(newMember);
        table.add(m,col,row);
        // Every slot that pointed at the removed member now points at m, so a member spanning
        // slots loc[0][0] and loc[1][0] is replaced in both.
        for(int y=0;y<loc.length;y++){
        	for(int x=0;x<loc[y].length;x++){
        		if(loc[y][x]==w)loc[y][x]=m;
        	}
        }
        table.setChildLocations(loc);

        getDocumentEditor().getSelectionModel().setLeadingSelection(m);
        setSelectionAfterAction(new DocumentNode[]{m,table});
    }

    protected void undoWork() throws Exception {
    	Object obj[] = getChangedObjects(false);
        VisualTable table=null;
        for(int j=0;j<obj.length;j++){
            if(obj[j] instanceof VisualTable){
				if(table==obj[j]){
					//Do nothing; repeat object
				}
				else if(table!=null) {
					throw new IllegalArgumentException(
						"You cannot insert a table inside a table.");
				}
				else {
					table=(VisualTable)obj[j];
				}
            }
        }

        VisualMember loc[][]=table.getChildLocations();
        int i=table.getIndex(loc[col][row]);
        VisualMember w=loc[col][row];
        table.remove(i);
        VisualMember m=(VisualMember)readObject(oldMember);
        // The restored member goes in at the child index that the removed one held.
        table.insert(m,i);

        for(int y=0;y<loc.length;y++){
        	for(int x=0;x<loc[y].length;x++){
        		if(loc[y][x]==w)loc[y][x]=m;
        	}
        }
        table.setChildLocations(loc);
    }

}
