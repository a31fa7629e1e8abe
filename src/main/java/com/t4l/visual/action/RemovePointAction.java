/*
 * Undoable action that deletes either a whole path or one point of a path from a VisualShape. The
 * shape is written to a file before the first deletion, and undo assigns the whole shape back from
 * that copy.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

import java.io.File;

public class RemovePointAction extends Action {
	/**
	 * Passing -1 as the point index makes doWork delete the entire path.
	 */
	public RemovePointAction(DocumentEditor docEditor, VisualShape s, int selectedPath, Object eventKey) throws LockedException {
		this( docEditor, s, selectedPath, -1, eventKey);
	}
	Object eventKey;
	int selectedPoint;
	int selectedPath;
	File oldCopy;
	public RemovePointAction(DocumentEditor docEditor, VisualShape s,
		int selectedPath, int selectedPoint, Object eventKey) throws LockedException {

		super( docEditor, new DocumentNode[] { s });
		this.selectedPath = selectedPath;
		this.selectedPoint = selectedPoint;
		this.eventKey = eventKey;
	}
	public boolean concatenateAfter( Action earlierAction ) {
		return false;
	}
	public void doWork () {
		Object[] objects;
		objects = getChangedObjects();
		VisualShape s = (VisualShape) objects[0];
		// The snapshot is taken only once, so a redo after undo does not replace it.
		if( oldCopy == null )
			oldCopy = writeObject(s);
		if( selectedPoint == -1 ) {
			s.deletePath (selectedPath);
		}
		else {
			s.deletePoint (selectedPoint, selectedPath);
		}
	}
	public void undoWork () {
		Object[] objects = getChangedObjects();
		VisualShape s = (VisualShape) objects[0];

		// Undo restores the whole shape from the snapshot, not only the removed point or path.
		s.assign(readObject(oldCopy));
	}
}
