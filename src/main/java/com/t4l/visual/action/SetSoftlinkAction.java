/*
 * Links a set of visual members to one link member by softlinks, or clears their softlinks, as an
 * undoable action. doWork first records every member's softlinks as IDs. It then records the link
 * member's own softlinks and clears them. Last, it either clears each member's links or adds the
 * link member to each. undoWork looks members up by ID in the canvas document and rebuilds both
 * the link member's links and each member's links from those stored IDs.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

public class SetSoftlinkAction extends com.t4l.action.Action {
	
	/**
	 * Stays -1 unless the linking constructor sets it. The link member is found again by this ID
	 * in both doWork and undoWork, not held as an object.
	 */
	long linkID  = -1;
	
	boolean remove  = false;
	boolean removeall  = false;
	
	/**
	 * One row per changed object, in getChangedObjects order, holding the IDs of its softlinks
	 * before doWork. undoWork reads rows by the same index.
	 */
	long[][] originalLinks;
	/**
	 * IDs of the link member's softlinks before doWork clears them.
	 */
	long[] linkMemberLinks;
		
	/**
	 * Add a softlink between each visual member and that which is provided.
	 */
	public SetSoftlinkAction( DocumentEditor docEditor, DocumentNode[] objects, VisualMember link, boolean remove ) throws LockedException {
		super( docEditor, objects );
		this.linkID = link.getID();
		this.remove = remove;
	}
	
	/**
	 * Remove softlinks from each visual member.
	 */
	public SetSoftlinkAction( DocumentEditor docEditor, DocumentNode[] objects, boolean removeall ) throws LockedException {
		super( docEditor, objects );
		this.removeall = removeall;
		remove = true;
	}
	

	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		// The first object is needed to reach the canvas and its document.
		if( obj.length==0 ) throw new IllegalArgumentException("There are no changed objects in the Action.");
	
		VisualMember m;
		VisualCanvas vc = ((VisualMember)obj[0]).getCanvas();
		VisualMember linkMember = (VisualMember)vc.getDocument().getObjectID(linkID);
		
		originalLinks = new long[ obj.length ][];
		
		for( int i=0; i<obj.length; i++ ) {
			m = (VisualMember)obj[i];
			// A softlink may be a VisualMember or a Long ID. Both are stored as a long ID.
			Object[] l = m.getSoftLinks();
			originalLinks[i] = new long[ l.length ];
			for( int a=0; a<l.length; a++ ) {
				Object lob = l[a];
				if( lob instanceof VisualMember ) 
					originalLinks[i][a] = ((VisualMember)lob).getID();
				else originalLinks[i][a] = ((Long)lob).longValue();
			}
		}

		if( linkMember !=null ) {
			Object[] l = linkMember.getSoftLinks();
			linkMemberLinks = new long[ l.length ];
			for( int a=0; a<l.length; a++ ) {
				Object lob = l[a];
				if( lob instanceof VisualMember ) 
					linkMemberLinks[a] = ((VisualMember)lob).getID();
				else if( lob instanceof Long )
					linkMemberLinks[a] = ((Long)lob).longValue();
			}
			// The link member's own links are cleared once they are recorded, so undo must rebuild
			// them as well.
			linkMember.unSoftlinkAll();
		}

		for( int i=0; i<obj.length; i++ ) {
			m = (VisualMember)obj[i];
			
			// With remove set but not removeall, the members are left as they are. Only the link
			// member's links were cleared above.
			if( removeall ) m.unSoftlinkAll();
			else if( !remove ) {
				m.addSoftlink(linkMember);
			}
		}
	}
	
	
	/**
	 * Restore the original softlinks of the members and of the link member.
	 */
	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		VisualCanvas vc = ((VisualMember)obj[0]).getCanvas();
		
		VisualMember linkMember = (VisualMember)vc.getDocument().getObjectID(linkID);
		
		if( linkMember!=null ) {
			// The link member is rebuilt first, then each member.
			linkMember.unSoftlinkAll();
			for( int a=0; a<linkMemberLinks.length; a++ ) {
				linkMember.addSoftlink((VisualMember)vc.getDocument().getObjectID(linkMemberLinks[a]));
			}
		}

		
		VisualMember m;
 		
		for( int i=0; i<obj.length; i++ ) {
			m = (VisualMember)obj[i];

			long[] storedLinks = originalLinks[i];

			// Clearing first leaves the member with exactly its stored links, not those plus
			// whatever doWork added.
			m.unSoftlinkAll();
			for( int a=0; a<storedLinks.length; a++ ) {
				m.addSoftlink((VisualMember)vc.getDocument().getObjectID(storedLinks[a]));
			}
		}

	}
	
	
	/**
	 * Softlink actions are never merged with an earlier action.
	 */
	protected boolean concatenateAfter( com.t4l.action.Action  earlierAction ) {
		return false;
	}

}
