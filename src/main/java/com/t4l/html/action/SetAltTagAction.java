package com.t4l.html.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetNameAction;

/**
 * Undoable action that sets the alt tag of published objects. An object's alt tag is its name
 * (the HTML export writes getName() as the alt text), so this is a SetNameAction over the
 * selected nodes.
 */
public class SetAltTagAction extends SetNameAction {

	public SetAltTagAction(DocumentEditor docEditor, Object[] objects, String altTag, Object eventKey) throws LockedException {
		super(docEditor, toNodes(objects), altTag, eventKey);
	}

	/**
	 * The document nodes among the objects, in order.
	 */
	static DocumentNode[] toNodes(Object[] objects) {
		int ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof DocumentNode)
				ctr++;
		}
		DocumentNode[] nodes = new DocumentNode[ctr];
		ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof DocumentNode)
				nodes[ctr++] = (DocumentNode) objects[i];
		}
		return nodes;
	}
}
