package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;

/**
 * Moves VisualMembers by one offset. A member whose ancestor is also a target moves only with that
 * ancestor. Consecutive actions with the same event key are merged into one, as when the arrow keys
 * nudge a selection.
 */
public class TranslateAction extends Action {
	public static final long serialVersionUID=-95016241L;

	double dx;
	double dy;
	/** The offsets of the earlier translations this one absorbed; they have already been applied. */
	double earlierDx, earlierDy;
	boolean applied = false;
	Object eventKey;

	public TranslateAction(DocumentEditor docEditor, DocumentNode[] obj, double dx, double dy, Object eventKey) throws LockedException {
		super(docEditor, isolateMembers(obj));
		this.dx = dx;
		this.dy = dy;
		this.eventKey = eventKey;
		if (getChangedObjects().length == 0) {
			throw new IllegalArgumentException("There were no members to translate.");
		}
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	/**
	 * Keeps the VisualMembers that have no ancestor among the other entries.
	 */
	static DocumentNode[] isolateMembers(DocumentNode[] obj) {
		if (obj == null) return new DocumentNode[0];
		int ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) ctr++;
		}
		DocumentNode[] members = new DocumentNode[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) members[ctr++] = obj[i];
		}
		return DocumentNodeUtils.filterRootObjects(members);
	}

	public String toString() {
		return "TranslateAction[dx=" + dx + " dy=" + dy + " key=" + eventKey + "]";
	}

	/**
	 * Merges with an earlier translation that has an equal, non-null event key. The earlier
	 * offsets were already applied, so the first run adds only this action's own offset, while undo
	 * and redo move by the sum.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		TranslateAction earlier = (TranslateAction) earlierAction;
		if (eventKey == null || earlier.eventKey == null) return false;
		if (!eventKey.equals(earlier.eventKey)) return false;
		earlierDx += earlier.earlierDx + earlier.dx;
		earlierDy += earlier.earlierDy + earlier.dy;
		return true;
	}

	protected void doWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		double x = applied ? dx + earlierDx : dx;
		double y = applied ? dy + earlierDy : dy;
		for (int i = 0; i < obj.length; i++) {
			((VisualMember) obj[i]).translate(x, y);
		}
		applied = true;
	}

	protected void undoWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			((VisualMember) obj[i]).translate(-(dx + earlierDx), -(dy + earlierDy));
		}
	}
}
