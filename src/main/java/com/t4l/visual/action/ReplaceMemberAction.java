/*
 * Undoable action that replaces one or more VisualMembers under a common parent with a single
 * member. The replacement is written to a file at construction, and each doWork reads a fresh
 * instance from it. doWork caches and removes the originals and inserts the replacement where the
 * last original in sorted order stood. The replacement takes the ID of that last original and
 * keeps it on redo. undoWork removes the replacement and reinserts the originals as the new
 * selection.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.io.File;

public class ReplaceMemberAction extends Action {
	public ReplaceMemberAction( DocumentEditor docEditor, Object[] members, VisualMember member ) throws LockedException {
		// Non-VisualMember entries are filtered out first, so a selection without any reaches the
		// empty check below.
		this( docEditor, isolateVisualMembers( members ), member );
	}

	public ReplaceMemberAction( DocumentEditor docEditor, VisualMember oldmember, VisualMember member ) throws LockedException {
		this( docEditor, new VisualMember[] { oldmember }, member );
	}

	public ReplaceMemberAction( DocumentEditor docEditor, VisualMember[] members, VisualMember member ) throws LockedException {
		super( docEditor, members );
		// Rejecting an empty array lets doWork rely on nodes[0] and on a parent to insert into.
		if( members.length == 0 ) {
			throw new IllegalArgumentException( "Illegal attempt to flattern zero members." );
		}
		// doWork rebuilds the replacement from this file rather than from the object passed in.
		file = writeObject( member );
	}

	/**
	 * Counts and then fills, so the result is sized exactly and keeps the input order; nulls and
	 * other types are dropped.
	 */
	public static VisualMember[] isolateVisualMembers( Object[] array ) {
		int count = 0;
		for( int i = 0; i < array.length; i++ ) {
			if( array[ i ] instanceof VisualMember ) {
				count++;
			}
		}
		VisualMember[] members = new VisualMember[ count ];
		count = 0;
		for( int i = 0; i < array.length; i++ ) {
			if( array[ i ] instanceof VisualMember ) {
				members[ count++ ] = ( VisualMember )array[ i ];
			}
		}
		return members;
	}

	public boolean concatenateAfter(Action earlierAction ) {
		return false;
    }

	File file;
	Action.ChildData[] originals;

	/**
	 * Set to -1 until the first run, then kept so redo requests the same ID for the replacement.
	 */
	long newGuyID = -1;
	protected void doWork() throws Exception {
		VisualMember member = (VisualMember)readObject( file );

		//Save current data
		DocumentNode[] nodes = getChangedObjects();
		originals = new Action.ChildData[nodes.length];

		//verify every object and its parent are non-null
		for( int i = 0; i < nodes.length; i++ ) {
			if( nodes[ i ] == null ) {
				throw new NullPointerException( "There was no object" );
			}
			if( ( ( VisualMember )nodes[ i ] ).getParent() == null ) {
				throw new NullPointerException( "There was no parent" );
			}
			originals[ i ] = new Action.ChildData( ( VisualMember )nodes[ i ] );
		}

		//Get the parent
		VisualComponent parent = (VisualComponent) ( ( VisualMember )nodes[0] ).getParent();

		//sort not only by index, but by depth.
		nodes = parent.sortChildren(nodes);

		//get index of highest member.
		int highestIndex = parent.getIndex ( ( VisualMember ) nodes [nodes.length - 1 ] ) - ( nodes.length - 1 );

		//Remove the VisualMembers from the parent
		for (int i = originals.length - 1; i >= 0; i--) {
			// The loop starts at the last sorted node, so on the first run the replacement
			// inherits that node's ID; on redo the stored ID is kept.
			if( newGuyID == -1 ) newGuyID = nodes[ i ].getID();
			originals[i].remove();
		}
		// A canvas parent uses the three-argument insert, and any other parent uses the plain
		// insert.
		if( parent instanceof VisualCanvas )
			( ( VisualCanvas )parent ).insert( member, highestIndex, false );
		else
			parent.insert( member, highestIndex );
		if( newGuyID != -1 )
			member.requestID( newGuyID );
		newGuyID = member.getID();
		setSelectionAfterAction( new DocumentNode[] { member } );
	}

	protected void undoWork() throws Exception {

		//Remove the replacement VisualMember from its parent
		DocumentNode[] theGroup = getSelectionAfterAction();
		// The replacement is found through the selection set by doWork, which holds only that
		// member.
		theGroup[0].getParent().remove( ( VisualMember )theGroup[0] );

		DocumentNode[] newSelection = new DocumentNode[ originals.length ];

		for( int i = 0; i < originals.length; i++ ) {
			Object object = originals[ i ].reinsert();
			newSelection[ i ] = ( DocumentNode )object;
		}

		setSelectionBeforeAction( newSelection );
		originals = null;
	}
}
