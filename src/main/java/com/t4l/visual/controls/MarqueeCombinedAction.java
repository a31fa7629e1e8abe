/*
 * Combined action for marquee operations that adds no behaviour of its own: every override only
 * calls the CombinedAction method it replaces, so work, undo, merging and selection handling are
 * those of CombinedAction.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

/**
 * A combined action used for marquee operations.
 */
class MarqueeCombinedAction extends CombinedAction {
	public static final long serialVersionUID=-238468291L;

	/**
	 * Each constructor passes its arguments unchanged to CombinedAction.
	 */
	public MarqueeCombinedAction(Action first,Action second) throws LockedException {
		super(first,second);
	}

	public MarqueeCombinedAction(Action actions[]) throws LockedException {
		super(actions);
	}

	public MarqueeCombinedAction(DocumentEditor docEditor,DocumentNode[] objects,Action actions[]) throws LockedException {
		super(docEditor,objects,actions);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return super.concatenateAfter(earlierAction);
	}

	protected void doWork() throws Exception {
		super.doWork();
	}

	public void setSelectionBeforeAction(DocumentNode[] newObjects) {
		super.setSelectionBeforeAction(newObjects);
	}

	protected void undoWork() throws Exception {
		super.undoWork();
	}

}
