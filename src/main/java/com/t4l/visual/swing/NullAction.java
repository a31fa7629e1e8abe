/*
 * A no-op Action for the given document nodes: its do and undo work are empty, the constructor
 * marks it transparent, and concatenateAfter returns false, so it is never merged into an earlier
 * action.
 */
package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

class NullAction extends Action{
	
	public NullAction(DocumentEditor docEditor, DocumentNode[] objects) throws LockedException {
		super(docEditor, objects);
		setTransparent(true);
	}

	/* (non-Javadoc)
	 * @see com.t4l.action.Action#concatenateAfter(com.t4l.action.Action)
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.t4l.action.Action#doWork()
	 */
	protected void doWork() throws Exception {}

	/* (non-Javadoc)
	 * @see com.t4l.action.Action#undoWork()
	 */
	protected void undoWork() throws Exception {}
}
