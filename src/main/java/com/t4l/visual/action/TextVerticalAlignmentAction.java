/*
 * Sets the vertical alignment of a set of text boxes as an undoable action. Only four alignments
 * are accepted. The first doWork records each box's current alignment, keyed by the box's ID.
 * undoWork then looks up and restores each box's own value.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTextBox;

import java.util.Hashtable;

import javax.swing.SwingConstants;

public class TextVerticalAlignmentAction extends com.t4l.action.Action {

	int newAlignment;
	/**
	 * Maps each box's ID as a Long to its old alignment as an Integer.
	 */
	Hashtable originals;

	public TextVerticalAlignmentAction( DocumentEditor docEditor, VisualTextBox[] boxes, int alignment ) throws LockedException
	{
		super( docEditor, boxes );
		// Checked after the base constructor runs. Any other value throws, and nothing is stored.
		if( alignment!=SwingConstants.TOP  && alignment!=SwingConstants.BOTTOM && alignment!=SwingConstants.CENTER && alignment!=VisualTextBox.ALIGN_VERTICAL_JUSTIFIED ) throw new IllegalArgumentException("The alignment must be SwingConstants.TOP, SwingConstants.BOTTOM, SwingConstants.CENTER, or VisualTextBox.ALIGN_VERTICAL_JUSTIFIED.");
		newAlignment = alignment;
	}
	
	/**
	 * Multiple alignment actions are never combined into one.
	 */
	protected boolean concatenateAfter( com.t4l.action.Action  earlierAction ) {
		return false;
	}

	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		
		// Recorded only once. If it were recorded again on redo after TOP was changed to CENTER,
		// it would store CENTER, and undo could not return to TOP.
		if( originals==null ) {
			originals = new Hashtable();
			
			for( int i=0; i<obj.length; i++ ) {
				VisualTextBox tb = (VisualTextBox)obj[i];
				originals.put( new Long(tb.getID()), new Integer( tb.getVerticalAlignment() ) );
			}
		}

		for( int i=0; i<obj.length; i++ ) {
			VisualTextBox tb = (VisualTextBox)obj[i];
			tb.setVerticalAlignment( newAlignment );
		}
	}
	
	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		for( int i=0; i<obj.length; i++ ) {
			VisualTextBox tb = (VisualTextBox)obj[i];
			// Looked up by ID, not by position in the array of changed objects.
			Number n = (Number)originals.get(new Long(tb.getID()));
			tb.setVerticalAlignment( n.intValue() );
		}
	}
}
