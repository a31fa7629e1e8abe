/*
 * Undoable action that replaces the paragraph of a VisualTextBox and sets a new selection in it.
 * The first doWork clones the old paragraph and records the old selection in order, and undo
 * restores both. Consecutive actions with the same non-null eventKey merge, and the later one
 * takes over the earlier one's old text and selection. A single undo then returns to the state
 * before the whole run.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;

import java.text.AttributedString;

public class ReplaceTextAction extends Action {
	/**
	 * A value of -1 is the default when the caller gives no selection.
	 */
	int newSelectionStart = -1;
	int newSelectionEnd = -1;
	int oldSelectionStart = -1;
	int oldSelectionEnd = -1;

	public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox object, AttributedString newText) throws LockedException {
		this( docEditor, object, newText, -1, -1, null );
	}
	public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox object, AttributedString newText, Object eventKey) throws LockedException {
		this( docEditor, object, newText, -1, -1, eventKey );
	}
	public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox object, AttributedString newText, int newSelectionStart, int newSelectionEnd, Object eventKey) throws LockedException {
		this( docEditor, object, new Paragraph( newText ), newSelectionStart, newSelectionEnd, eventKey );
	}
	public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox object, Paragraph newText, int newSelectionStart, int newSelectionEnd, Object eventKey) throws LockedException {
		super( docEditor, new DocumentNode[] { object });
		// The paragraph is cloned so later changes to the caller's copy do not alter what doWork
		// applies on redo.
		this.newText = (Paragraph) newText.clone();
		this.eventKey = eventKey;
		this.newSelectionStart = newSelectionStart;
		this.newSelectionEnd = newSelectionEnd;
	}
	Paragraph newText;
	Paragraph oldText;
	Object eventKey;

	protected void doWork ()
	throws Exception {
		VisualTextBox textBox = (VisualTextBox) getChangedObjects()[0];
		// Old text is captured only on the first run, or inherited when actions merge, so redo
		// keeps the true original.
		if (oldText == null) {
			oldText = (Paragraph) textBox.getTextBox().getParagraph().clone();
			int[] selection = textBox.getSelection();
			// Orders the selection so start is not after end, turning 7,3 into 3,7. A negative
			// start collapses to the end, so -1,4 becomes a caret at 4,4.
			oldSelectionStart = Math.min( selection[ 0 ], selection[ 1 ] );
			oldSelectionEnd = Math.max( selection[ 0 ], selection[ 1 ] );
			if( oldSelectionStart < 0 ) {
				oldSelectionStart = oldSelectionEnd; 
			}
		}
		// The selection is cleared before the paragraph is swapped and set after, so offsets are
		// only applied to the text they belong to.
		textBox.setSelection(-1, -1);
		textBox.getTextBox().setParagraph(newText);
		textBox.setSelection(newSelectionStart, newSelectionEnd);

		// check the spelling
		textBox.checkSpelling();
	}

	protected void undoWork ()
	throws Exception {
		VisualTextBox textBox = (VisualTextBox) getChangedObjects()[0];
		textBox.setSelection(-1, -1);
		textBox.getTextBox().setParagraph(oldText);
		textBox.setSelection(oldSelectionStart, oldSelectionEnd);
	}

	protected boolean concatenateAfter(Action action) {
		ReplaceTextAction r = (ReplaceTextAction) action;
		// Both keys must be non-null and equal, so actions without a key never merge.
		if (r.eventKey != null && eventKey != null && eventKey.equals (r.eventKey)) {
			oldText = r.oldText;
			oldSelectionStart = r.oldSelectionStart;
			oldSelectionEnd = r.oldSelectionEnd;
			return true;
		}
		return false;
	}
}
