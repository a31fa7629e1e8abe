/*
 * Records an image's data before and after a change as an undoable action. The image is serialized
 * at construction. The first doWork saves the image and serializes the result, later runs assign
 * that copy back, and undoWork assigns the copy from construction.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.File;

/**
 * Records a change of an image's data so that it can be undone.
 */
class ReplaceImageAction extends Action {
	public static final long serialVersionUID=-825719350L;

	File originalFile;
	File newFile;

	public ReplaceImageAction(final DocumentEditor docEditor,final VisualImage vi,final ImageSelection is) throws LockedException {
		// The selection before the action is the given selection only if it has a shape and
		// belongs to this image; otherwise it is the image.
		super(docEditor,new DocumentNode[]{vi},
		    ( is==null || is.getShape()==null || is.getParent()!=vi?new DocumentNode[]{vi}: new DocumentNode[]{is}),
		    new DocumentNode[]{vi}
		    );

		originalFile=writeObject(vi);
		setSelectionAfterAction(getSelectionBeforeAction());
		// With no changed objects, diagnostics go to standard error and construction fails.
		if(getChangedObjects().length==0){
			System.err.println("vi==null: "+(vi==null));
			if(vi!=null){
				System.err.println("vi.isLocked(): "+vi.isLocked());
				TreePosition.println(vi.getDocument(),System.err);
			}
			throw new RuntimeException("Missing image.");
		}
	}

	public boolean concatenateAfter(Action a) {
		return false;
	}

	public void doWork() {
		setActionMode(VisualCanvasPanel.MARQUEE_MODE);
		VisualImage vi = (VisualImage)getChangedObjects()[0];
		//The first run saves the image and stores it; later runs restore that copy
		if(newFile==null) {
			vi.save(true);
			newFile=writeObject(vi);
		} else {
			vi.assign(readObject(newFile));
		}
	}

	public void undoWork() {
		VisualImage vi = (VisualImage)getChangedObjects()[0];
		VisualImage vi2 = (VisualImage)readObject(originalFile);
		vi.assign(vi2);
	}
}
