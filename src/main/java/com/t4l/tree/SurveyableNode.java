package com.t4l.tree;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree node that can be asked, before a drop or a paste, whether it would take a given node as
 * its child.
 */
public interface SurveyableNode extends MutableTreeNode {

	/**
	 * Whether the node can be added as a child of this one.
	 */
	public boolean canAcceptChild(TreeNode node);
}
