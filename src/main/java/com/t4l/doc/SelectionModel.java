package com.t4l.doc;

import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.util.Collection;

import javax.swing.event.ChangeListener;

public abstract class SelectionModel {

	public abstract void addChangeListener(ChangeListener cl);

	public abstract void removeChangeListener(ChangeListener cl);

	public abstract void addPreChangeListener(ChangeListener cl);

	public abstract void removePreChangeListener(ChangeListener cl);

	/**
	 * The subclass decides what the returned boolean means; setSingleSelection passes it on
	 * unchanged.
	 */
	public abstract boolean setSelection(DocumentNode[] nodes);

	public abstract int getSelectionSize();

	public abstract DocumentNode[] getSelection();

	public abstract DocumentNode getLeadingSelection();

	public abstract boolean contains(DocumentNode[] node);

	public abstract boolean setLeadingSelection(DocumentNode newLeadingNode);

	public abstract DocumentNode[] getLeafObjects();

	public abstract void addObjects(DocumentNode[] nodes);

	public abstract void removeObjects(DocumentNode[] removedNodes);

	public void addObject(DocumentNode singleObject) {
		addObjects(new DocumentNode[] {singleObject});
	}

	public void addObjects(Collection nodesToAdd) {
		DocumentNode[] nodeArray = DocumentNodeUtils.toDocumentNodeArray(nodesToAdd);
		addObjects(nodeArray);
	}

	/**
	 * A single node is checked as a one-element array, so the answer follows the subclass's rule
	 * for arrays.
	 */
	public boolean contains(DocumentNode singleObject) {
		return contains(new DocumentNode[] {singleObject});
	}

	public boolean contains(Collection nodes) {
		DocumentNode[] nodeArray = DocumentNodeUtils.toDocumentNodeArray(nodes);
		return contains(nodeArray);
	}

	public void removeObject(DocumentNode singleObject) {
		removeObjects(new DocumentNode[] {singleObject});
	}

	public void removeObjects(Collection nodesToRemove) {
		DocumentNode[] nodeArray = DocumentNodeUtils.toDocumentNodeArray(nodesToRemove);
		removeObjects(nodeArray);
	}

	/**
	 * Replaces the whole selection with one node through setSelection, rather than adding it to
	 * the current selection.
	 */
	public boolean setSingleSelection(DocumentNode singleSelectedObject) {
		return setSelection(new DocumentNode[] { singleSelectedObject });
	}


}
