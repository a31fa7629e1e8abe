/*
 * Applies affine transforms to visual members as an undoable action, or removes their transforms.
 * Constructors keep only the VisualMember entries of a selection. They store one copied transform
 * per member and a copy of each member's original state, and that copy is given the member's ID.
 * doWork first checks that members on a constraining canvas stay inside its bounds. It then resets
 * each member from its original and either replaces or concatenates the transform, so running it
 * again gives the same result. Without a transform, doWork snapshots each member with writeObject
 * and removes its transform. undoWork restores from these stored originals.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.File;

/**
 * Change the attributes of a visual member in some way.
 */
public class SetTransformAction  extends com.t4l.action.Action  {

	/**
	 * One transform per selected member, matched by index. It is null only when the selection-only
	 * constructor was used.
	 */
	AffineTransform[] newTransform;
	/**
	 * Actions whose non-null keys are equal merge in concatenateAfter.
	 */
	Object eventKey;
	/**
	 * Either VisualMember copies with the members' IDs, or the values writeObject returns in
	 * doWork's transform-removal path. undoWork tells them apart by checking for File.
	 */
	Object[] originals;
	/**
	 * True sets the member's transform outright; false concatenates onto its current transform.
	 */
	boolean replace;

	public SetTransformAction( DocumentEditor docEditor, DocumentNode[] selection  ) throws LockedException		{
		// Leaves newTransform null, so doWork takes the branch that removes transforms.
		this( docEditor, isolateVisualMembers(selection) );
	}
	
	private SetTransformAction( DocumentEditor docEditor, VisualMember[] selection  ) throws LockedException		{
		super( docEditor, selection );
		if( selection.length==0 ) throw new IllegalArgumentException("Illegal attempt to construct an action when there were no visual members selected.");

		if( newTransform !=null ) this.newTransform = clone(newTransform);
	}

	/**
	 * Deep copy, so later changes to the caller's transforms do not reach this action.
	 */
	public static AffineTransform[] clone( AffineTransform[] t )		{
		AffineTransform[] z = new AffineTransform[ t.length ];
		for( int a=0; a<t.length; a++ ) z[a] = (AffineTransform)t[a].clone();
		return z;
	}
	
	/**
	 * The same transform is copied arraySize times, giving each member its own instance.
	 */
	public static AffineTransform[] clone( AffineTransform t, int arraySize )		{
		AffineTransform[] z = new AffineTransform[ arraySize ];
		for( int a=0; a<z.length; a++ ) z[a] = (AffineTransform)t.clone();
		return z;
	}
	

	public static VisualMember[] isolateVisualMembers( DocumentNode[] obj )		{
		return (VisualMember[])DocumentNodeUtils.isolateInstancesOf( obj, VisualMember.class );
	}

	/**
	 * Snapshots the members before any change. These copies become the originals when the caller
	 * gives none.
	 */
	public static VisualMember[] cloneVisualMembers( VisualMember[] m )		{
		VisualMember[] m2 = new VisualMember[ m.length ];
		for( int a=0; a<m.length; a++ ) m2[a] = (VisualMember)m[a].cloneNode();
		return m2;
	}


	public SetTransformAction( DocumentEditor docEditor, DocumentNode[] selection, DocumentNode[] originals, AffineTransform newTransform, boolean replace, Object eventKey  ) throws LockedException		{
		this(
			docEditor,
			isolateVisualMembers(selection),
			isolateVisualMembers(originals),
			newTransform,
			replace,
			eventKey );
	}
	
	public SetTransformAction( DocumentEditor docEditor, DocumentNode[] selection, AffineTransform newTransform, boolean replace, Object eventKey  ) throws LockedException		{
		this(
			docEditor,
			isolateVisualMembers(selection),
			cloneVisualMembers(isolateVisualMembers(selection)),
			newTransform,
			replace,
			eventKey );
	}
	
	private SetTransformAction( DocumentEditor docEditor, VisualMember[] selection, VisualMember[] originals, AffineTransform newTransform, boolean replace, Object eventKey  ) throws LockedException		{
		// One transform is expanded to one copy per original. For 3 originals this gives 3 copies,
		// so the length check passes.
		this( docEditor, selection, originals, clone(newTransform,originals.length), replace, eventKey );
	}

	public SetTransformAction( DocumentEditor docEditor, VisualMember[] selection, VisualMember[] originals, AffineTransform[] newTransform, boolean replace, Object eventKey  ) throws LockedException		{
		super( docEditor, selection );
		if( selection.length!=originals.length ) throw new IllegalArgumentException("The number of elements in the selection array doesn't match the number of elements in the originals array.  ("+selection.length+"!="+originals.length+")");
		if( selection.length!=newTransform.length ) throw new IllegalArgumentException("The number of elements in the selection array doesn't match the number of elements in the transform array.  ("+selection.length+"!="+newTransform.length+")");
		if( selection.length==0 ) throw new IllegalArgumentException("Illegal attempt to construct an action when there were no visual members selected.");
		
		this.eventKey = eventKey;
		this.newTransform = clone(newTransform);
		this.replace = replace;
		
		this.originals = cloneArray(originals);
		// Each stored original takes the ID of the selection member at the same index, so
		// getID(m.getID()) finds it in doWork and undoWork.
		for( int a=0; a<originals.length; a++ ) {
			long id = selection[a].getID();
			((VisualMember)this.originals[a]).requestID( id );
		}
		
		if( originals.length!=selection.length ) {
			System.out.println( "originals.length: "+originals.length+" selection.length: "+selection.length );
			for( int a=0; a<Math.max(selection.length,originals.length); a++ ) {
				String s;
				if( a<originals.length ) {
					if( originals[a]==null ) s = "\toriginals["+a+"] = null";
					else s = "\toriginals["+a+"] = "+originals[a].getClass().getName();
				} else s = "\t\t\t";
				
				if( a<selection.length ) {
					if( selection[a]==null ) s += "\tselection["+a+"] = null";
					else s += "\tselection["+a+"] = "+selection[a].getClass().getName();
				}
				
				System.out.println( s );
			}
			throw new IllegalArgumentException("The original states of the objects was not correctly recorded.");
		}
	}
	
	
	
	public boolean concatenateAfter( com.t4l.action.Action  earlierAction )		{
		SetTransformAction a2 = (SetTransformAction)earlierAction;
		// Merging needs both keys non-null and equal. The earlier action's originals are kept, so
		// undoing the merged action returns members to their state before the first action of the
		// series.
		if( a2.eventKey==null || eventKey==null ) return false;
		if( !a2.eventKey.equals(eventKey) ) return false;
		this.originals = a2.originals;
		return true;
	}

	protected boolean isConsideringTree() {
		return false;
	}
	
	/**
	 * Locked members are not unlocked here. IgnoreLock overrides this, and abortIfLocked returns
	 * the opposite.
	 */
	protected boolean ignoreLocked() {
		return false;
	}
	
	public boolean abortIfLocked() {
		return !ignoreLocked();
	}


	public void doWork()		{
		Object[] obj = getChangedObjects();
		VisualMember m;
		AffineTransform t;
		if( newTransform!=null ) {
			// The bounds check runs if any member's canvas constrains its children. Members on
			// other canvases are skipped in the loop.
			boolean constrain = false;
			for( int i=0; i<obj.length; i++ ) {
				m = (VisualMember)obj[i];
				VisualCanvas vc = m.getCanvas();
				if( vc!=null && vc.isConstrainingChildren() ) constrain = true;
			}
			
			if( constrain ) {
				GeneralPath p = new GeneralPath();
				for( int j=0; j<obj.length; j++ ) {
					m = (VisualMember)obj[j];
					VisualCanvas vc = m.getCanvas();
					if( vc==null || !vc.isConstrainingChildren() ) continue;

					// One path is reused for every member, so it is reset before each outline.
					p.reset();

					// For replace, the bounded outline is mapped by the new transform concatenated
					// with the inverse of the shape's applied transform. concatenate applies its
					// argument first. x is copied first so newTransform[j] is not changed.
					if( replace ) {
						m.getMemberOutline( false, p );
						
						AffineTransform x = newTransform[j];
						if( m instanceof VisualShape ) {
							x = new AffineTransform( x );
							try {
								x.concatenate(((VisualShape)m).getAppliedTransform().createInverse());
							} catch( Exception e ) {
								ErrorManager.println( e );
								// A non-invertible applied transform is logged and then rethrown
								// as ArithmeticException, which stops the action.
								throw new ArithmeticException();
							}
						}
						
						Rectangle2D r = MiscAWT.getBounds( p, x, null );
						// The outline's bounds must lie within the canvas bounds, with a tolerance
						// of 0.0001.
						if( !MiscAWT.contains( vc.getBounds(), r, 0.0001f ) ) throw new ConstraintsException("This transformation would make a member lie outside a constrained canvas: " + r );
						
					} else {

						m.getOutline( false, p );
						Rectangle2D r = MiscAWT.getBounds( p, newTransform[j], null );
						if( !MiscAWT.contains( vc.getBounds(), r, 0.0001f ) ) throw new ConstraintsException("This transformation would make a member lie outside a constrained canvas: " + r );
					}
				}
			}
			
			for( int j=0; j<obj.length; j++ ) {
				m = (VisualMember)obj[j];
				
				t = newTransform[j];

				// The member is reset from its stored original before transforming, so redo does
				// not build up. For example, a 10-unit translate without replace gives 10 again on
				// redo, not 20. If no original has a matching ID, the original at the same index
				// is used.
				VisualMember m3 = (VisualMember)getID( m.getID() );
				if( m3==null ) m3 = (VisualMember)originals[j];
				m.assign( m3 );

				boolean needToLock = false;
				// When locks are ignored, a locked member is unlocked only for the change and
				// locked again afterwards.
				if( ignoreLocked() && m.isLocked() ) {
					needToLock = true;
					m.setLocked(false);
				}

				if( replace ) {
					m.setTransform( t );
				} else {
					m.transform( t );
				}

				if( needToLock ) {
					m.setLocked(true);
				}
			}
		}	else {
			// Each member is snapshotted before its transform is removed, and undoWork reads that
			// snapshot back.
			originals = new Object[ obj.length ];
			for( int i=0; i<obj.length; i++ ) {
				originals[i] = writeObject(obj[i]);
				if( obj[i] instanceof VisualMember ) {
					m = (VisualMember)obj[i];

					boolean needToLock = false;
					if( ignoreLocked() && m.isLocked() ) {
						needToLock = true;
						m.setLocked(false);
					}

					m.removeTransform();

					if( needToLock ) {
						m.setLocked(true);						
					}

				}
			}
		}
	}

	/**
	 * Linear search of the originals for the first one with a matching ID; null if none matches.
	 */
	private DocumentNode getID( long id ) {
		DocumentNode v;
		for( int a=0; a<originals.length; a++ ) {
			v = (DocumentNode)originals[a]; 
			if( v.getID()==id ) return v;
		}

		for( int a=0; a<originals.length; a++ ) {
			v = (DocumentNode)originals[a]; 
		}

		return null;
	}
	

	public void undoWork() {
		Object[] obj = getChangedObjects();
		VisualMember m2;
		for( int i=0; i<obj.length; i++ ) {
			m2 = (VisualMember)obj[i];
			
			boolean needToLock = false;
			if( ignoreLocked() && m2.isLocked() ) {
				needToLock = true;
				m2.setLocked(false);
			}
			
			// A File original is read back. The ID saved before assign is requested again
			// afterwards, so the member keeps its own ID.
			if( originals[i] instanceof File ) {
				long id = m2.getID();
				m2.assign( readObject((File)originals[i]) );
				m2.requestID( id );
			}
			else m2.assign( getID( m2.getID() ) );

			if( needToLock ) {
				m2.setLocked(true);						
			}
			
		}
	}
	
	
	
	/**
	 * Variant that changes locked members too: doWork and undoWork unlock them around each change,
	 * and abortIfLocked returns false.
	 */
	public static class IgnoreLock extends SetTransformAction {
		protected boolean ignoreLocked() {
			return true;
		}

		public IgnoreLock( DocumentEditor docEditor, DocumentNode[] selection, AffineTransform newTransform, boolean replace, Object eventKey  ) throws LockedException		{
			super( docEditor, selection, newTransform, replace, eventKey );
		}
		
		public IgnoreLock( DocumentEditor docEditor, DocumentNode[] selection, DocumentNode[] originals, AffineTransform newTransform, boolean replace, Object eventKey  ) throws LockedException		{
			super( docEditor, selection, originals, newTransform, replace, eventKey );
		}
		
		public IgnoreLock( DocumentEditor docEditor, DocumentNode[] selection  ) throws LockedException		{
			super( docEditor, selection );
		}
	
		public IgnoreLock( DocumentEditor docEditor, VisualMember[] selection, VisualMember[] originals, AffineTransform[] newTransform, boolean replace, Object eventKey  ) throws LockedException		{
			super( docEditor, selection, originals, newTransform, replace, eventKey );
		}
	}

}
