/*
 * Moves each VisualMember among the changed nodes by its own pair of offsets, and undo moves it by
 * the negated pair. The dx and dy arrays are indexed in step with getChangedObjects(). Consecutive
 * actions with equal, non-null event keys and arrays of the same length merge by summing their
 * offsets.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

/**
 * Translates each DocumentNode by its own offset.  Consecutive actions with
 * the same event key are merged into one.
 */
public class AlignmentAction extends Action {

	/**
	 * These arrays are stored as given, not copied, so merging changes the caller's arrays.
	 */
	double[] dx;
	double[] dy;
	Object eventKey;

	public AlignmentAction(DocumentEditor docEditor, DocumentNode[] obj, double[] dx, double[] dy, Object eventKey)
					throws LockedException {
		super(docEditor, obj);
		this.dx = dx;
		this.dy = dy;

		this.eventKey = eventKey;
		// The empty check runs only after super has received the array.
		if (obj.length == 0) {
			throw new IllegalArgumentException(
							"Could not translate an empty set of objects.  obj.length = " + obj.length + ".");
		}
	}


	public String toString() {
		return "TranslateAction[dx=" + java.util.Arrays.toString(dx) + " dy=" + java.util.Arrays.toString(dy) + " key=" + eventKey + "]";
	}


	protected boolean concatenateAfter(Action earlierAction) {
		AlignmentAction earlier = (AlignmentAction) earlierAction;
		if (eventKey == null || earlier.eventKey == null) {
			return false;
		}
		if (!earlier.eventKey.equals(eventKey)) {
			return false;
		}
		if (dx.length != earlier.dx.length || dy.length != earlier.dy.length) {
			return false;
		}

		// The earlier offsets are added into this action. For example, an earlier dx[0]=3 and this
		// dx[0]=2 give 5, so one undo reverses both steps.
		for (int i = 0; i < dx.length; ++i) {
			dx[i] += earlier.dx[i];
		}
		for (int i = 0; i < dy.length; ++i) {
			dy[i] += earlier.dy[i];
		}

		return true;
	}

	public void doWork() {
		Object[] objects = getChangedObjects();
		for (int a = 0; a < objects.length; ++a) {
			Object obj = objects[a];
			// Nodes that are not VisualMembers are skipped but still take up their index slot.
			if (obj instanceof VisualMember) {
				VisualMember m = (VisualMember) obj;
				m.translate(dx[a], dy[a]);
			}
		}
	}

	public void undoWork() {
		Object[] objects = getChangedObjects();
		for (int a = 0; a < objects.length; ++a) {
			Object obj = objects[a];
			if (obj instanceof VisualMember) {
				VisualMember m = (VisualMember) obj;
				m.translate(-dx[a], -dy[a]);
			}
		}
	}
}
