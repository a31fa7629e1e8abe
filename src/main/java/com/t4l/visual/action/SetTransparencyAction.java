/*
 * Changes the alpha of the selected objects that implement HasTransparency, as an undoable action.
 * The constructor keeps only those objects and requires at least one. It also leaves the selection
 * after the action the same as before. doWork records the old alphas only on its first run and
 * then applies the new value. undoWork puts the recorded values back. Both switch each
 * VisualMember to the action's mode while its alpha is set.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;

/**
 * Set the transparency (alpha) of a selection of objects that implement the
 * HasTransparency mixin.
 */
public class SetTransparencyAction extends com.t4l.action.Action {
	
	/**
	 * Passed as is to setAlpha on each object.
	 */
	Float newTransparency;
	/**
	 * Old alphas, matched by index to the changed objects. It is null until the first doWork,
	 * unless it was adopted in a merge.
	 */
	Float oldTransparencies[];
	/**
	 * While the alpha is set, each VisualMember is switched to this mode and then put back in its
	 * own. For a member in MOUSE_PRESSED with MOUSE_NULL here: setMode(MOUSE_NULL), setAlpha,
	 * setMode(MOUSE_PRESSED).
	 */
	int mode;
	Object eventKey;
		
	public SetTransparencyAction( DocumentEditor docEditor, float newTransparency, Object eventKey ) throws LockedException		{
		// Acts on the editor's current selection.
		this( docEditor, docEditor.getSelectionModel().getSelection(), new Float( newTransparency ), eventKey );
	}
	
	/**
	 * Set the transparency of a selection of objects that implement the
	 * HasTransparency mixin.
	 */
	public SetTransparencyAction( DocumentEditor docEditor, Float newTransparency, Object eventKey ) throws LockedException		{
		this( docEditor, docEditor.getSelectionModel().getSelection(), newTransparency, eventKey );
	}
	
	public SetTransparencyAction( DocumentEditor docEditor, DocumentNode[] obj, float newTransparency, Object eventKey ) throws LockedException		{
		// Mode defaults to MOUSE_NULL when none is given.
		this( docEditor, obj, new Float( newTransparency ), VisualMember.MOUSE_NULL, eventKey );
	}

	public SetTransparencyAction( DocumentEditor docEditor, DocumentNode[] obj, Float newTransparency, Object eventKey ) throws LockedException		{
		this( docEditor, obj, newTransparency, VisualMember.MOUSE_NULL, eventKey );
	}
	
	public SetTransparencyAction( DocumentEditor docEditor, DocumentNode[] obj, float newTransparency, int mode, Object eventKey ) throws LockedException		{
		this( docEditor, obj, new Float( newTransparency ), mode, eventKey );
	}
		
	public SetTransparencyAction( DocumentEditor docEditor, DocumentNode[] obj, Float newTransparency, int mode, Object eventKey ) throws LockedException		{
		// Filtering happens before the base class sees the objects, so every changed object can be
		// cast to HasTransparency.
		super( docEditor, isolateTransparentObjects(obj) );
		
		this.newTransparency = newTransparency;
		this.mode = mode;
		this.eventKey = eventKey;
		
		if( getChangedObjects().length==0 ) throw new IllegalArgumentException("Illegal attempt to change the transparency when there are no visual members provided.");
		
		setSelectionAfterAction( getSelectionBeforeAction() );
	}
	
	public static DocumentNode[] isolateTransparentObjects( DocumentNode[] array ) {
		return DocumentNodeUtils.isolateInstancesOf( array, HasTransparency.class );
	}
	
	public boolean concatenateAfter( com.t4l.action.Action  earlierAction )		{
		SetTransparencyAction a2 = (SetTransparencyAction)earlierAction;
		if( a2.eventKey==null || eventKey==null ) return false;
		if( !a2.eventKey.equals(eventKey) ) return false;
		// A merge also needs the same mode, as well as equal non-null keys.
		if( mode != a2.mode ) return false;
		// The earlier action's old values are kept, so undo restores the alphas from before the
		// whole series.
		this.oldTransparencies = a2.oldTransparencies;
		return true;
	}


	public void doWork()		{
		Object[] obj = getChangedObjects();
		// Old values are recorded only when absent, so a redo or a merged action keeps the first
		// recorded alphas.
		boolean defineOldValue = oldTransparencies==null;
		if( defineOldValue ) oldTransparencies = new Float[obj.length];
		
		// Only read back for VisualMembers, for which it is always set first.
		int currMode = -1;
		
		for( int i=0; i<obj.length; i++ ) {
			if( obj[i] instanceof VisualMember ) {
				currMode = ((VisualMember)obj[i]).getMode();
				((VisualMember)obj[i]).setMode( mode );
			}
			
			// The old alpha is read before the new one is set.
			if( defineOldValue ) oldTransparencies[i] = new Float( ((HasTransparency)obj[i]).getAlpha() ); 
			((HasTransparency)obj[i]).setAlpha( newTransparency );
			
			if( obj[i] instanceof VisualMember ) {
				((VisualMember)obj[i]).setMode( currMode );
			}
		}
	}
	
	public void undoWork() {
		Object[] obj = getChangedObjects();
		
		int currMode = -1;
		
		for( int i=0; i<obj.length; i++ ) {
			if( obj[i] instanceof VisualMember ) {
				// Undo uses the same mode switch as doWork, so the member is in the same mode for
				// both changes.
				currMode = ((VisualMember)obj[i]).getMode();
				((VisualMember)obj[i]).setMode( mode );
			}

			((HasTransparency)obj[i]).setAlpha( oldTransparencies[i] );

			if( obj[i] instanceof VisualMember ) {
				((VisualMember)obj[i]).setMode( currMode );
			}

		}
	}

}
