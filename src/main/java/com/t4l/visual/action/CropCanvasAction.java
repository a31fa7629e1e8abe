/*
 * Crops canvases as an undoable action in one of three modes, set by the constructor and kept in
 * type. doWork writes each canvas to a file and then runs a CropJob with the stored rectangle.
 * undoWork reads those files back into the same canvases, saving their transient values before the
 * assign and setting them back after. In selection mode doWork also clears the selection's pending
 * offset and removes the selection from its image, recording that image's ID so undo can point the
 * marquee listener at it.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.job.CropJob;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * Crops a canvas to an image's rounded bounds or to a selection's bounds, or crops several
 * canvases to one rectangle. Each canvas is written out first so that undo can restore it.
 */
public class CropCanvasAction extends Action {
	public static final long serialVersionUID=-82571350L;

	/**
	 * Snapshot of the single canvas, written by each single-canvas doWork and read back by
	 * undoWork.
	 */
	File originalFile;
	Rectangle size;
	/**
	 * ID of the image or selection passed in; only selection mode looks it up again, in doWork.
	 */
	long selectionID;
	final int type;

	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_SELECTION = 1;
	public static final int TYPE_CANVASES = 2;
	/**
	 * ID of the selection's parent image, set in doWork and read by undoWork in selection mode; it
	 * stays 0 if doWork found no selection.
	 */
	long imageID;
	/** For TYPE_CANVASES: canvas ID to the file holding that canvas from before the crop. */
	Hashtable originalFiles;

	public CropCanvasAction(final DocumentEditor docEditor,final VisualImage vi) throws LockedException {
		super(docEditor,new DocumentNode[]{vi.getCanvas()});
		type = TYPE_IMAGE;
		selectionID=vi.getID();
		setSelectionAfterAction(new DocumentNode[]{vi});
		size = MiscAWT.round(vi.getBounds(),true);
	}

	public CropCanvasAction(final DocumentEditor docEditor,final ImageSelection is) throws LockedException {
		super(docEditor,new DocumentNode[]{is.getCanvas()});
		type = TYPE_SELECTION;
		size=is.getShape().getBounds();
		//The crop rectangle is moved to the selection's uncommitted transform offset
		Point2D p = (Point2D)is.getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);
		// With no pending offset the rectangle's corner is moved to (0,0).
		if(p==null)p = new Point(0,0);
		// Moves the rectangle's top-left corner to the offset plus one half, cut to whole units,
		// and keeps its size: bounds at (2,5) with offset (10.6,20.2) give dx 9 and dy 15, so the
		// corner lands at (11,20).
		size.translate((int)(p.getX()+0.5 - size.x),(int)(p.getY()+0.5 - size.y));

		selectionID=is.getID();
		setSelectionAfterAction(new DocumentNode[]{is.getParent()});
		addActionHook(
			new Runnable() {
				public void run() {
					checkHandles();
				}
			}
		);
	}

	/**
	 * Crops every canvas to the rectangle, rounded outwards to whole units.
	 */
	public CropCanvasAction(final DocumentEditor docEditor,final VisualCanvas[] canvases,final Rectangle2D r) throws LockedException {
		super(docEditor,canvases);
		type = TYPE_CANVASES;
		size = MiscAWT.round(r,true);
	}

	public boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	public void doWork() {
		if(type==TYPE_CANVASES) {
			DocumentNode[] canvases = getChangedObjects();
			if(originalFiles==null) originalFiles = new Hashtable();
			for(int i=0;i<canvases.length;i++) {
				VisualCanvas c = (VisualCanvas)canvases[i];
				Long key = new Long(c.getID());
				// A canvas already in the table keeps its first snapshot, so a repeated doWork
				// crops again without replacing the pre-crop file.
				if(originalFiles.get(key)==null) originalFiles.put(key,writeObject(c));
				new CropJob(c,size).run();
			}
			return;
		}
		VisualCanvas vc = (VisualCanvas)getChangedObjects()[0];
		originalFile=writeObject(vc);

		CropJob job=new CropJob(vc,size,false);
		job.run();

		if(type==TYPE_SELECTION) {
			ImageSelection is = (ImageSelection)vc.getDocument().getObjectID(selectionID);
			if(is!=null){
				// The offset was already applied to the crop rectangle, so it is reset to zero
				// before the selection is removed from its image.
				is.setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET, new Point(0,0));
				VisualImage image = (VisualImage)is.getParent();
				imageID = image.getID();
				image.remove(is);
			}
		}
	}

	public boolean isVCPCacheDirty()
	{
		return true;
	}

	private void checkHandles()
	{
		DocumentEditor docEditor = getDocumentEditor();
		VisualTransformControls vtc = (VisualTransformControls)docEditor.get("visualTransformControls",null);
		if(vtc!=null)
		{
			if(vtc.isImageMode())
			{
				vtc.resetWarpHandles();
			}
		}
	}

	public void undoWork() {
		if(type==TYPE_CANVASES) {
			DocumentNode[] canvases = getChangedObjects();
			for(int i=0;i<canvases.length;i++) {
				VisualCanvas c = (VisualCanvas)canvases[i];
				// assign replaces the canvas from its snapshot; the transient values are captured
				// first and set back after.
				Map map=c.getTransientValues();
				c.assign(readObject((File)originalFiles.get(new Long(c.getID()))));
				c.setTransientValues(map);
			}
			return;
		}
		VisualCanvas vc = (VisualCanvas)getChangedObjects()[0];
		Map map=vc.getTransientValues();
		vc.assign(readObject(originalFile));
		vc.setTransientValues(map);

		//Point the marquee listener at the restored parent image
		MarqueeListener ml=(MarqueeListener)getDocumentEditor().get("com.t4l.visual.controls.MarqueeListener",null);
		if(type==TYPE_SELECTION && ml!=null)
			ml.parentImage = (VisualImage)vc.getDocument().getObjectID(imageID);
	}
}
