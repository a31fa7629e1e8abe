/*
 * Replaces a group of visual members that share one parent with a single image painted from them.
 * doWork records each member as ChildData, removes them and paints them into a BufferedImage. It
 * runs the filter from setImageFilter if one is set, then inserts the image at the slot the
 * topmost member leaves. undoWork removes that image, reinserts the saved members and selects
 * them. The image's ID from the first run is requested again on redo.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.image.BufferedImage;

public class FlattenToImageAction extends Action {

    /*****************************************************************/
    /*		CONSTRUCTORS						     */
    /*****************************************************************/
    public FlattenToImageAction(DocumentEditor docEditor, Object[] members) throws LockedException {
        // Non-VisualMember entries are dropped before the array constructor's checks.
        this(docEditor, isolateVisualMembers(members));
    }

    public FlattenToImageAction(DocumentEditor docEditor, VisualMember member) throws LockedException {
        this(docEditor, new VisualMember[]{member});
    }

    public FlattenToImageAction(DocumentEditor docEditor, VisualMember[] members) throws LockedException {
        // The zero-length check runs after the superclass constructor, so that constructor has
        // already received the empty array.
        super(docEditor, members);
        if (members.length == 0)
        {
        	throw new IllegalArgumentException("Illegal attempt to flattern zero members.");
        }
    }
    
    /*****************************************************************/
    /*		DATA MEMBERS						     */
    /*****************************************************************/
  	VisualCanvas oldParent;
  	VisualCanvas newParent;
  	VisualCanvas parent;
  	ImageFilter filter;
  	ChildData originals[];
  	
  	
    
    /**
     * The filter changes the painted image in place before it is wrapped, and only when set before
     * doWork runs.
     */
    public void setImageFilter(ImageFilter filter)
    {
    	this.filter = filter;
    }

    /*****************************************************************/
    /*		ISOLATE VISUAL MEMBERS			     */
    /*****************************************************************/
    public static VisualMember[] isolateVisualMembers(Object[] array) {
        int ctr = 0;
        for (int a = 0; a < array.length; a++) {
            if (array[a] instanceof VisualMember) {
                ctr++;
            }
        }
        VisualMember f[] = new VisualMember[ctr];
        ctr = 0;
        for (int a = 0; a < array.length; a++) {
            if (array[a] instanceof VisualMember) {
                f[ctr++] = (VisualMember) array[a];
            }
        }
        return f;
    }

   	/*****************************************************************/
   	/*		CONCATENATE AFTER				     		*/
   	/*****************************************************************/
  	public boolean concatenateAfter(Action a){ return false;}
	
  /*****************************************************************/
   	/*		DO WORK						     */
  /*****************************************************************/
   	long newGuyID = -1;
	protected void doWork() throws Exception
	{
    	DocumentNode obj[] = getChangedObjects();
    	originals = new ChildData[obj.length];
    	
    	for (int a = 0; a < obj.length; a++)
    	{
    		if (obj[a] == null)
    		{
    			throw new NullPointerException("There was no object");
    		}
	 		// Every member needs a parent. Only the first member's parent is used below, so all
	 		// members are taken to share it.
	 		if (((VisualMember)obj[a]).getParent() == null)
	 		{
	 			throw new NullPointerException("There was no parent");
	 		}
    		// originals follow the order of getChangedObjects, not the sorted order, and undoWork
    		// reinserts them in this order.
    		originals[a] = new ChildData((VisualMember)obj[a]);
    	}
	 	VisualComponent parent = (VisualComponent)((VisualMember)obj[0]).getParent();     
	 	obj = parent.sortChildren(obj);
	 	// This is the index the topmost sorted member will have once the other members are
	 	// removed. With members sorted at 2, 5 and 7, 7 - 2 = 5, which is where the member at 7
	 	// ends up after the two below it leave.
	 	int highestIndex = parent.getIndex((VisualMember)obj[obj.length - 1]) - (obj.length - 1);
	
	 	
	 	// Members are removed back to front and are painted only after removal.
	 	for (int a = originals.length - 1; a >= 0; a--)
	 		originals[a].remove();
	 	
	 	BufferedImage bi = MiscAWT.paint(obj, null, false, false, true);
    	            	
    	VisualImage newImage;
    	if (filter != null)
    	{
        	filter.filter(bi);
    	}
    	// A selection keeps its transient values, and its outline is stored with the old transform
    	// already applied.
    	if (obj[0] instanceof ImageSelection)
    	{
    		ImageSelection old = (ImageSelection)obj[0];
    		newImage = new ImageSelection(bi);
    		newImage.setTransientValues(old.getTransientValues());
    		((ImageSelection)newImage).setShape(old.getTransform().createTransformedShape(old.getShape()));    		
    	}
    	else
    	{
    		newImage = new VisualImage(bi);
    	}
 	   	   
    	newImage.setBounds(MiscAWT.getBounds(obj));
     	
     	if (parent instanceof VisualCanvas)
    		((VisualCanvas)parent).insert(newImage, highestIndex, false);
		else
	    	parent.insert(newImage, highestIndex);
     		
		// newGuyID is -1 until the first doWork; after that, redo requests the same ID.
		if (newGuyID == -1)
			newGuyID = newImage.getID();
		else
			newImage.requestID(newGuyID);
		setSelectionAfterAction(new DocumentNode[]{newImage});
	}
    		
   	/*****************************************************************/
   	/*		UNDO WORK					     */
   	/*****************************************************************/
	protected void undoWork() throws Exception
	{
		DocumentNode theGroup[] = getSelectionAfterAction();
		VisualCanvas vc = ((VisualImage)theGroup[0]).getCanvas();
		vc.remove((VisualImage)theGroup[0]);
		DocumentNode newSelection[] = new DocumentNode[originals.length];
		for (int a = 0; a < originals.length; a++)
   		{
			DocumentNode c = originals[a].reinsert();
			newSelection[a] = c;
   		}
		setSelectionBeforeAction(newSelection);
		// Cleared here because the next doWork rebuilds it.
		originals = null;
	}
}// class FlattenToImageAction
