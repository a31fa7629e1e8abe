/*
 * Renames every Nameable node in a set, taken from the selection or passed in, to one new name as
 * an undoable step. The constructor filters the nodes with isolateNameables and refuses an empty
 * result. The first doWork saves each node's old name at the node's own index, undoWork writes the
 * names back by index, and concatenateAfter folds actions that share a non-null event key into one
 * undo step.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;

public class SetNameAction extends Action
{
    /**
     * Groups actions for merging; null means this action never merges.
     */
    Object eventKey;
    String newValue;
    /**
     * Index-aligned with getChangedObjects and filled only once, on the first doWork.
     */
    String[] oldValues;
    
    public SetNameAction(DocumentEditor docEditor, String newValue)
        throws LockedException
    {
        this(docEditor, newValue, null);
    }
    public SetNameAction(DocumentEditor docEditor, DocumentNode[] obj, String newValue)
        throws LockedException
    {
        this(docEditor, obj, newValue, null);
    }
    public boolean isVisual()
    {
        return false;
    }
    public SetNameAction(DocumentEditor docEditor, String newValue, Object eventKey)
        throws LockedException
    {
        this(docEditor, docEditor.getSelectionModel().getSelection(), newValue, eventKey);
    }
    public SetNameAction(DocumentEditor docEditor, DocumentNode[] obj, String newValue, Object eventKey)
        throws LockedException
    {
        super(docEditor, isolateNameables(obj));
        this.newValue = newValue;
        this.eventKey = eventKey;
        if(getChangedObjects().length == 0)
            throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
    }
    
    /**
     * Counts the matches, then fills an exact-size array in input order; for nodes [Nameable a,
     * plain b, Nameable c] it returns [a, c].
     */
    public static DocumentNode[] isolateNameables(DocumentNode[] array)
    {
        int ctr = 0;
        for(int i = 0; i < array.length; i++)
        {
            if(array[i] instanceof Nameable)
                ctr++;
        }
        DocumentNode[] result = new DocumentNode[ctr];
        ctr = 0;
        for(int i = 0; i < array.length; i++)
        {
            if(array[i] instanceof Nameable)
            {
                result[ctr++] = array[i];
            }
        }
        return result;
    }
 
    protected void doWork()
        throws Exception
    {
        Object[] obj = getChangedObjects();
        if(oldValues == null)
        {
            oldValues = new String[obj.length];
            for(int i = 0; i < obj.length; i++)
                oldValues[i] = ((Nameable) obj[i]).getName();
        }
        for(int i = 0; i < obj.length; i++)
            ((Nameable) obj[i]).setName(newValue);
    }

    protected void undoWork()
        throws Exception
    {
        Object[] obj = getChangedObjects();
        for(int i = 0; i < obj.length; i++)
            ((Nameable) obj[i]).setName(oldValues[i]);
    }

    protected boolean concatenateAfter(Action earlierAction)
    {
        SetNameAction earlier = (SetNameAction) earlierAction;
        if(earlier.eventKey == null || eventKey == null)
            return false;
        
        if(!earlier.eventKey.equals(eventKey))
            return false;
        
        // Taking the earlier old names means one undo returns to the names from before the earlier
        // action.
        oldValues = earlier.oldValues;
        return true;
    }
}
