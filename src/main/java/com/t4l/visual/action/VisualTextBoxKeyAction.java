package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Vector;

/**
 * One key typed into a VisualTextBox that is being edited: a character is inserted, and backspace
 * or delete removes text. The box is written out before the first key and after each key, so undo
 * and redo restore it exactly, caret included. Consecutive keys of the same kind (typing, or
 * deleting) in the same box merge into one undo step.
 */
public class VisualTextBoxKeyAction extends Action {
	public static final long serialVersionUID=-12205577L;

	int eventID;
	int keyCode;
	char keyChar;
	boolean shiftDown;
	File before, after;
	int[] selectionBefore, selectionAfter;

	public VisualTextBoxKeyAction(DocumentEditor docEditor, VisualTextBox box, KeyEvent e) throws LockedException {
		super(docEditor, new DocumentNode[] {box});
		if (!isEdit(e)) throw new IllegalArgumentException("The key event does not change the text: " + e);
		eventID = e.getID();
		keyCode = e.getKeyCode();
		keyChar = e.getKeyChar();
		shiftDown = e.isShiftDown();
	}

	/**
	 * Returns true if the event inserts or deletes text: a typed character that is not a control
	 * character (line breaks and tabs excepted), or a pressed backspace or delete key.
	 */
	public static boolean isEdit(KeyEvent e) {
		if (e.getID() == KeyEvent.KEY_TYPED) {
			char c = e.getKeyChar();
			if (e.isControlDown() || e.isMetaDown()) return false;
			if (c == '\n' || c == '\r' || c == '\t') return true;
			return c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c);
		} else if (e.getID() == KeyEvent.KEY_PRESSED) {
			return e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE;
		}
		return false;
	}

	boolean isInsertion() {
		return eventID == KeyEvent.KEY_TYPED;
	}

	/**
	 * Merges with the earlier key action of the same kind; its saved state from before the first
	 * key is kept, and its file now belongs to this action, as the earlier one is dropped.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		VisualTextBoxKeyAction earlier = (VisualTextBoxKeyAction) earlierAction;
		if (earlier.isInsertion() != isInsertion()) return false;
		if (earlier.before == null) return false;
		before = earlier.before;
		selectionBefore = earlier.selectionBefore;
		if (earlier.filesICreated != null) earlier.filesICreated.remove(before);
		if (filesICreated == null) filesICreated = new Vector();
		filesICreated.add(before);
		return true;
	}

	protected void doWork() throws Exception {
		VisualTextBox tb = (VisualTextBox) getChangedObjects()[0];
		if (after != null) {
			restore(tb, after, selectionAfter);
			return;
		}
		if (before == null) {
			selectionBefore = copy(tb.getSelection());
			before = writeObject(tb);
		}
		if (isInsertion()) {
			tb.insert(keyChar == '\r' ? '\n' : keyChar);
		} else {
			tb.processSpecialKey(keyCode, shiftDown);
		}
		selectionAfter = copy(tb.getSelection());
		after = writeObject(tb);
	}

	protected void undoWork() throws Exception {
		VisualTextBox tb = (VisualTextBox) getChangedObjects()[0];
		restore(tb, before, selectionBefore);
	}

	private void restore(VisualTextBox tb, File file, int[] selection) {
		tb.assign(readObject(file));
		tb.setEditing(true);
		if (selection != null && selection.length >= 2) tb.setSelection(selection[0], selection[1]);
		tb.setDirty(true);
	}

	private static int[] copy(int[] i) {
		if (i == null) return null;
		int[] c = new int[i.length];
		System.arraycopy(i, 0, c, 0, i.length);
		return c;
	}
}
