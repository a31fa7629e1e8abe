/*
 * Records the IDs of the given nodes when built and, when run as an action hook, looks each one up
 * again and recomputes child bounds in every table that encloses it.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTable;

class ChildrenUpdate implements ActionHook {

	long[] id;
	
	public ChildrenUpdate(Object[] nodes) {
		id = new long[nodes.length];
		for (int i = 0; i < nodes.length; i++)
			id[i] = ((DocumentNode)nodes[i]).getID();
	}
	
	public void run(Action action) {
		Document doc = action.getDocument();
		for (int i = 0; i < id.length; i++) {
			DocumentNode t = doc.getObjectID(id[i]);
			// The walk starts at the parent, so a recorded node that is itself a table is not
			// refreshed.
			while (t.getParent() != null) {
				t = t.getParent();
				if (t instanceof VisualTable)
					((VisualTable)t).updateChildrenBounds();
			}
		}
	}
	
}
