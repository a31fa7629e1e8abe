/*
 * Moves a batch of nodes under a target parent, directly after a given sibling or at the front
 * when there is none, and records where they ended up. The constructor only checks its input; run
 * does the work, and finalPosition then holds the outcome. Before inserting, run returns early
 * when the nodes already sit in place, rejects circular moves, and, with adjustToFit, falls back
 * to an ancestor when the parent refuses the nodes. Insertion goes through the DefaultTreeModel
 * when one is given, so tree listeners hear of it, or straight into the parent otherwise.
 */
package com.t4l.tree;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

class NodeInserter implements Runnable {
	DefaultTreeModel model;
	DocumentNode[] child;
	TreePosition position;
	boolean adjustToFit;
	/**
	 * Outcome of run: the requested position, or the one found by climbing ancestors; stays null
	 * when nothing was inserted or insertion failed.
	 */
	TreePosition finalPosition = null;
	public NodeInserter(DefaultTreeModel model, DocumentNode[] child, TreePosition position, boolean adjustToFit) {
		this.model = model;
		this.child = child;
		this.position = position;
		this.adjustToFit = adjustToFit;

		// make sure input is good.
		if (child != null) {
			// Null children are only reported, with one stack dump for the whole batch, and run
			// drops them later; a child equal to the parent aborts construction.
			boolean printedStackTrace= false;
			for(int i=0; i< child.length; i++)
			if (child[i] == null) {

				System.err.println("TreePosition: Attempt to insert a null child ("+ i +")");
				if (!printedStackTrace) {
					printedStackTrace= true;
					Thread.dumpStack();
				}

			}
			else if (child[i] == position.parent) {
				System.err.println("TreePosition: Child/Parent: "+ child[i]);
				TreePosition.println(child[i]);
				throw new RuntimeException("Attempt to insert a node into itself.");
			}
		} else {
			System.err.println("TreePosition: Attempt to insert null child...");
			Thread.dumpStack();
		}
		// Checked after the loop, which already reads position.parent, so position itself must not
		// be null.
		if (position.parent == null)
		throw new RuntimeException( "The "+
										"parent of a TreePosition "+
										"should not be null.  It may be the "+
										"root of a TreeModel, or any of its "+
										"children."
									);
	}
	public void run() {
		// check for empty set.
		Vector nonNull= new Vector();
		for(int k=0; k < child.length; k++)
			if (child[k] != null)
				nonNull.add(child[k]);

		// With no non-null children run returns and finalPosition stays null.
		if (nonNull.isEmpty())
			return;
		else { // we need to check for possible invalid insertions.
			DocumentNode[] child= (DocumentNode[])nonNull.toArray(new DocumentNode[nonNull.size()]);
			// nothing to do if the children already sit in place after the sibling.
			boolean failed= false;
			// The no-op test applies only when every child already has position.parent as its
			// parent.
			for( int j=0; j < child.length && !failed; j++)
				if (child[j].getParent() != position.parent) {
					failed= true;
				}
			if (!failed) {
				int index= 0;
				if (position.sibling != null) {
					index= position.parent.getIndex( position.sibling)+1;
				}

				// Each such child at or before the target index lowers it by one; the batch counts
				// as already placed when it fills consecutive slots starting at that adjusted
				// index, and run then returns without touching the tree.
				int t;
				for( int j=0; j < child.length; j++) {
					if ((t= position.parent.getIndex(child[j])) != -1 && t <= index) {
						index--;
					}
				}
				failed= false;
				for( int j=0; j < child.length && !failed; j++)
					if (position.parent.getIndex(child[j]) != j+index) {
						failed= true;
					}
				if (!failed) {
					finalPosition= position;
					return;
				}
			}
// check for circular insertion
			for( int j=0; j < child.length; j++)
			if (TreePosition.parentContains( child[j], position.parent)) {
				throw new RuntimeException("Illegal attempt to insert a node into a subtree of itself.");
			}

			// When the parent refuses the batch nothing is moved; without adjustToFit
			// finalPosition ends up null.
			if (!TreePosition.canAcceptChild(position.parent, child, true)) {
				if (adjustToFit) {
					// Climbs from position.parent upward. At the first ancestor whose parent can take the
					// children, they are inserted right after it, with adjustToFit off. A failed
					// attempt is logged and the climb goes on.
					DocumentNode tempParent= position.parent;
					while (tempParent != null) {
						try {
							if (tempParent.getParent() != null && TreePosition.canAcceptChild(tempParent.getParent(), child, true)) {
								TreePosition p= TreePosition.forSibling(tempParent);
								p= p.insertNode(child, model, false);
								if (p != null) {
									finalPosition= p;
									return;
								}
							}
						} catch (Exception e) {
							System.err.println("TreePosition: Attempt to insert \""+ child +"\" into \""+ tempParent +"\" failed.");
						}
						// The climb ends once it reaches a node with no parent.
						if (tempParent.getParent() instanceof DocumentNode) {
							tempParent= tempParent.getParent();
						} else {
							tempParent= null;
						}
					}
					System.err.println("We're still in the insertNode() method, but no match was found.");
			        finalPosition= null;
			        return;
				}
				else {
					System.err.println("We're still in the insertNode() method, and adjustToFit wasn't on.");
		            finalPosition= null;
		            return;
				}
			}
			// detach the children from their old parents, then insert them after the sibling.
			int index= 0;
			try {
				// Each old parent has its list events suspended once; this list stops siblings
				// from suspending a shared parent twice.
				Vector suspendedNodes= new Vector();
				for( int j=0; j < child.length; j++) {
					DocumentNode childParent = child[j].getParent();

					if (childParent != null)	{
						boolean hit= suspendedNodes.contains( childParent);
						if (!hit && childParent instanceof DocumentNode) {
							suspendedNodes.add( childParent);
							childParent.suspendListDataEvents();
						}

						// Removal runs only when the model has the child under its old parent, and
						// it is handed the whole batch, not just child[j].
						if (model != null && model.getIndexOfChild(childParent.getTreeNodeView(), child[j].getTreeNodeView()) != -1) {
							TreePosition.removeNodeFromParent(model, child);
						}
					} // remove the child now, but not the parent
				}

				try {
					if (position.sibling != null) {
						// The index is recomputed after the removals, since detaching children can
						// shift the sibling's position; the j-th child goes to index + j, which
						// keeps the batch's order.
						index = position.sibling.getParent().getIndex(position.sibling) + 1;
					}
					if (model != null) {
						for( int j=0; j < child.length; j++) {
							model.insertNodeInto(child[j].getTreeNodeView(), position.parent.getTreeNodeView(), index + j);
						}
					} else {
						// Without a model the children are added in one step and no model events
						// fire.
						position.parent.addAll(index, Arrays.asList(child));
					}
				} finally {
					// Runs even when insertion throws, so no old parent stays suspended;
					// position.parent is resumed here although it was suspended only if it was
					// also an old parent.
					for( int j=0; j < suspendedNodes.size(); j++)
						if (suspendedNodes.get( j) instanceof DocumentNode)
							((DocumentNode)suspendedNodes.get( j)).resumeListDataEvents();
					if (position.parent instanceof DocumentNode)
						position.parent.resumeListDataEvents();
				}
				if  (model != null) {
				int i= 0;
				if (position.parent instanceof DocumentNode) {
				i= position.parent.getChildCount();
				}
				i= position.parent.getChildCount();
				// When the parent is the root, no sibling was given and it now holds exactly one
				// child, listeners get a full structure-change event for it.
				if (position.parent.getParent() == null && position.sibling == null && i == 1) {
					model.nodeStructureChanged(position.parent.getTreeNodeView());
				}
				}
		        finalPosition= position;
		        return;
	        } catch (RuntimeException e) {
		        // describe the failure, then rethrow it.

				boolean describeError= false;
	    // Details are always printed before the exception propagates, and finalPosition is not set
	    // on this path.
	    describeError= true;

				if (describeError) {
					if (child != null && position.sibling != null && position.parent != null) {
						System.err.println("An error occurred while trying to insert "+
						        child +" ("+ child.getClass().getName() +") into "+ position.parent +" ("+ position.parent.getClass().getName() +")"+
                                " at index "+ index +
                                ".  TreePosition = "+ this +
                                " sibling.getParent()="+ position.sibling.getParent()
                                );
					}
					System.err.println("new trace:\n");

					TreePosition.println(position.parent); // list the most current tree structure
				}
				throw e;
	        }
		}
	}
}
