/*
 * Undoable action that replaces the VisualMember objects in a selection with one VisualGroup on
 * their canvas, or with a button-style group when asked. doWork caches each member's ChildData,
 * removes the members and inserts the new group where the last member in sorted order stood. It
 * then makes the group the selection after the action. undoWork reads the group back from that
 * selection, removes it and reinserts the cached members. The group's ID is recorded on the first
 * run and requested again on every redo, so the group keeps one ID across undo and redo.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;

public class GroupAction extends Action {

	/**
	 * Makes two passes, one to count and one to fill, so the array is sized exactly and keeps the
	 * input order. Entries that are not VisualMembers, including nulls, are dropped, and an input
	 * with none gives an empty array.
	 */
	public static VisualMember[] isolateVisualMembers( Object[] objects ) {
		int count = 0;
		for( int i = 0; i < objects.length; i++ ) {
			if( objects[ i ] instanceof VisualMember ) {
				count++;
			}
		}
		VisualMember[] members = new VisualMember[ count ];
		count = 0;
		for( int i = 0; i < objects.length; i++ ) {
			if( objects[ i ] instanceof VisualMember ) {
				members[ count++ ] = ( VisualMember )objects[i];
			}
		}
		return members;
	}

	long[] ids;
	/**
	 * When true, doWork hides nested scroll bars, blocks ungrouping and marks the group with the
	 * "button" value.
	 */
	boolean asButton = false;

	/**
	 * Filled by doWork before any member is removed and cleared by undoWork, so each run caches
	 * fresh data.
	 */
	Action.ChildData[] originals;

	//Constructor
	public GroupAction(DocumentEditor docEditor) throws LockedException {
		// Groups whatever the editor's selection model currently holds.
		this( docEditor, docEditor.getSelectionModel().getSelection(), false );
	}

	public GroupAction( DocumentEditor docEditor, Object[] objects ) throws LockedException {
		this( docEditor, objects, false );
	}

	public GroupAction( DocumentEditor docEditor, Object[] objects, boolean asButton ) throws LockedException {
		// Only the filtered members reach the superclass, so getChangedObjects holds VisualMembers
		// alone.
		super( docEditor, isolateVisualMembers( objects ) );
		objects = getChangedObjects();
		// Rejecting an empty result here means doWork can always rely on nodes[0] existing.
		if( objects.length == 0 ) {
			throw new IllegalArgumentException( "There are no VisualMembers in the current selection." );
		}
		this.asButton = asButton;
	}

	//the id of the group that was added, kept the same for redo purposes
	long newGuyID = -1;
	//called to perform the action
	protected void doWork() throws Exception {

		DocumentNode[] nodes = getChangedObjects();

		//cache all the original data
		originals = new Action.ChildData[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			// The ChildData must be captured while each member is still attached, so undo knows
			// where to put it back.
			originals[i] = new Action.ChildData((VisualMember) nodes[i]);
		}

		//Get the canvas
		VisualCanvas canvas = ( ( VisualMember )nodes[ 0 ] ).getCanvas();

		//sort not only by index, but by depth.
		nodes = nodes[0].getParent().sortChildren(nodes);

		//get index of highest member.
		int highestIndex = canvas.getIndex ( ( VisualMember ) nodes [nodes.length - 1 ] ) - ( nodes.length - 1 );

		//Remove the VisualMembers from the canvas
		for (int i = originals.length - 1; i >= 0; i--) {
			// Each ChildData removes its own member, and undoWork later uses the same objects to
			// reinsert them.
			originals[i].remove();
		}
		VisualGroup newGroup = null;
		// A button made from one existing group clones that group rather than nesting it inside a
		// new one.
		if ( asButton
			 && nodes.length == 1
			 && nodes[ 0 ] instanceof VisualGroup ) {
			newGroup = (VisualGroup) ( ( VisualGroup ) nodes [0] ).cloneNode();
		} else {
			newGroup = VisualGroup.createGroup(nodes);
		}

		// The first run stores the new group's ID, and a redo asks the fresh group for the same
		// ID.
		if (newGuyID == -1) {
			newGuyID = newGroup.getID();
		} else {
			newGroup.requestID (newGuyID);
		}
		// Groups can be ungrouped by default; the button branch below turns that off.
		newGroup.setUngroupable (true);

		if (asButton) {
			disableScrollBars (newGroup);
			newGroup.setUngroupable (false);
			newGroup.setValue ("button", Boolean.TRUE);
			// The outline is recalculated after the button changes so that it reflects them.
			newGroup.recalculateOutline ();
		}
		canvas.insert(newGroup, highestIndex, false );

		// undoWork reads the group back from this selection, so it must hold exactly the new
		// group.
		setSelectionAfterAction( new DocumentNode[] { newGroup } );
	}

	/**
	 * Walks the group depth-first: scroll panes lose both scroll bars, nested groups are searched
	 * in turn, and other children are left alone.
	 */
	private void disableScrollBars (VisualGroup group) {
		for (int i = 0; i < group.getChildCount (); i++) {
			if (group.getChildAt (i) instanceof VisualScrollPane) {
				( ( VisualScrollPane ) group.getChildAt (i)).setVerticalScrollBarVisible (false);
				( ( VisualScrollPane ) group.getChildAt (i)).setHorizontalScrollBarVisible (false);
			} else if (group.getChildAt (i) instanceof VisualGroup) {
				disableScrollBars ( ( VisualGroup ) group.getChildAt (i));
			}
		}
	}

	//Undo the performance of this action.
	protected void undoWork() throws Exception {

		//Remove the group from the canvas
		DocumentNode[] theGroup = getSelectionAfterAction();
		// The group is the only entry stored by setSelectionAfterAction in doWork.
		VisualCanvas canvas = ( ( VisualGroup ) theGroup[0] ).getCanvas();

		canvas.remove( ( VisualGroup )theGroup[0] );

		DocumentNode[] newSelection = new DocumentNode[ originals.length ];

		for( int i = 0; i < originals.length; i++ ) {
			// Each reinserted node becomes part of the selection restored before the action.
			Object object = originals[ i ].reinsert();
			newSelection[ i ] = ( DocumentNode )object;
		}

		setSelectionBeforeAction( newSelection );
		originals = null;
	}

    /**
     * Returning false keeps every grouping as its own undo step.
     */
    protected boolean concatenateAfter(Action earlierAction ) {
		return false;
    }

	 }
