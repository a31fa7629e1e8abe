/*
 * Undoable action that moves nodes to a TreePosition in a JTree and records the tree state of an
 * ancestor before and after the move. The first doWork performs the insertions and captures the
 * after-state. Later redo and undo only restore the recorded states. The ancestor is looked up by
 * ID each time.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.action.ChangeOrderAction;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

public class ReorderAction extends Action {
	DocumentNode.TreeState treeStateBefore;
	DocumentNode.TreeState treeStateAfter;
	long commonParentID;
	JTree tree;
	/**
	 * Position and nodes are needed only for the first doWork, which sets them to null afterwards.
	 */
	transient TreePosition position;
	transient DocumentNode[] nodes;

	public ReorderAction(DocumentEditor docEditor, DocumentNode[] nodes, TreePosition position, JTree tree) throws LockedException {
		super( docEditor, nodes);
		// Climbs up to three levels above the nodes' common parent. It stops at a node with no
		// parent, and the second step also stops at the tree model's root, so the captured state
		// spans more of the tree than the moved nodes.
		DocumentNode commonParent = TreePosition.findCommonParent(nodes);
		if (commonParent.getParent() != null) {
			commonParent = commonParent.getParent();
		}
		if (commonParent.getParent() != null && commonParent != tree.getModel().getRoot()) {
			commonParent = commonParent.getParent();
		}
		if (commonParent != null && commonParent.getParent() != null) {
			commonParent = commonParent.getParent();
		}
		treeStateBefore = commonParent.createTreeState(tree);
		commonParentID = commonParent.getID();
		this.position = position;
		this.nodes = nodes;
		this.tree = tree;
	}
	public boolean isVisual() {
		return ChangeOrderAction.isVisual(getChangedObjects());
	}
	protected void doWork() throws Exception {
		DocumentNode commonParent = getDocument().getObjectID( commonParentID );
		// A null after-state marks the first run, the only time the nodes are actually inserted.
		if( treeStateAfter == null ) {
 			for( int i = nodes.length -1; i >= 0; i-- ) {
				position.insertNode( nodes[ i ], (DefaultTreeModel)tree.getModel(), true );
			}
			nodes = null;
			position = null;
			// Reapplies the before-state to the changed tree, using the extra flags, before
			// capturing the result as the after-state.
			commonParent.restoreTreeState( treeStateBefore, tree, false, true, true );
			treeStateAfter = commonParent.createTreeState( tree );
		}
		else {
			// On redo the saved after-state is restored without repeating the insertions.
			commonParent.restoreTreeState( treeStateAfter, tree );
		}
	}
	protected void undoWork() throws Exception {
		DocumentNode commonParent = getDocument().getObjectID( commonParentID );
		commonParent.restoreTreeState( treeStateBefore, tree );
	}
	protected boolean concatenateAfter(Action earlierAction ) {
		return false;
    }
}
