package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;

import java.util.Hashtable;

/**
 * Sets the horizontal text alignment (0 left, 1 center, 2 right) of the VisualTextBox targets.
 * Entries that are not text boxes are skipped.
 */
public class SetAlignmentAction extends Action {

	int newAlignment;
	Hashtable originals;

	public SetAlignmentAction(DocumentEditor docEditor, DocumentNode[] boxes, int alignment) throws LockedException {
		super(docEditor, boxes);
		newAlignment = alignment;
	}

	/**
	 * Alignment changes are never combined.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	protected void doWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		// The original alignments are kept from the first run, keyed by box ID, so redo leaves
		// them alone.
		if (originals == null) {
			originals = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualTextBox)
					originals.put(new Long(obj[i].getID()), new Integer(((VisualTextBox) obj[i]).getAlignment()));
			}
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualTextBox)
				((VisualTextBox) obj[i]).setAlignment(newAlignment);
		}
	}

	protected void undoWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualTextBox) {
				Integer n = (Integer) originals.get(new Long(obj[i].getID()));
				if (n != null)
					((VisualTextBox) obj[i]).setAlignment(n.intValue());
			}
		}
	}
}
