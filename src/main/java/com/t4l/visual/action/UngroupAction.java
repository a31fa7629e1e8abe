package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.geom.AffineTransform;
import java.util.Vector;

/**
 * Replaces each selected VisualGroup with its children, placed where the group was and carrying
 * the group's transform. Undo takes the children out and puts back the groups as they were
 * written out before the first run.
 */
public class UngroupAction extends Action {
	public static final long serialVersionUID=-45122701L;

	Action.ChildData[] groups;
	/** For each group, the IDs of the children that took its place. */
	long[][] childIDs;

	public UngroupAction(DocumentEditor docEditor, DocumentNode[] objects) throws LockedException {
		super(docEditor, isolateGroups(objects));
		if (getChangedObjects().length == 0) {
			throw new IllegalArgumentException("There are no groups in the current selection.");
		}
	}

	/**
	 * Keeps the VisualGroups, once each, in their original order.
	 */
	public static DocumentNode[] isolateGroups(Object[] objects) {
		Vector v = new Vector();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof VisualGroup && !v.contains(objects[i])) v.add(objects[i]);
		}
		DocumentNode[] result = new DocumentNode[v.size()];
		v.toArray(result);
		return result;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	protected void doWork() throws Exception {
		DocumentNode[] nodes = getChangedObjects();
		if (groups == null) {
			groups = new Action.ChildData[nodes.length];
			childIDs = new long[nodes.length][];
			for (int i = 0; i < nodes.length; i++) {
				groups[i] = new Action.ChildData(nodes[i]);
			}
		}
		Vector newSelection = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			VisualGroup group = (VisualGroup) nodes[i];
			DocumentNode parent = group.getParent();
			int index = parent.getIndex(group);
			AffineTransform t = group.getTransform();
			DocumentNode[] children = group.getChildArray();
			// The group is written out as it is, children included, before it is taken apart.
			groups[i].remove();
			childIDs[i] = new long[children.length];
			for (int j = 0; j < children.length; j++) {
				VisualMember child = (VisualMember) children[j];
				group.remove(child);
				if (!t.isIdentity()) child.transform(t);
				if (parent instanceof VisualCanvas) ((VisualCanvas) parent).insert(child, index + j, false);
				else parent.insert(child, index + j);
				childIDs[i][j] = child.getID();
				newSelection.add(child);
			}
		}
		DocumentNode[] selection = new DocumentNode[newSelection.size()];
		newSelection.toArray(selection);
		setSelectionAfterAction(selection);
	}

	protected void undoWork() throws Exception {
		for (int i = groups.length - 1; i >= 0; i--) {
			for (int j = 0; j < childIDs[i].length; j++) {
				DocumentNode child = getDocument().getObjectID(childIDs[i][j]);
				if (child != null) child.removeFromParent();
			}
			groups[i].reinsert();
		}
	}
}
