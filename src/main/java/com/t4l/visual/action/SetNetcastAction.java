/*
 * Shows or hides the subscription links of VisualNetcast nodes as an undoable step. The nodes
 * reach the base class unfiltered, so doWork and undoWork test each entry's type and skip the
 * others. The first doWork saves each netcast's previous visibility at the node's index and undo
 * restores it. Consecutive actions with equal non-null event keys merge and keep the earliest
 * saved values.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;

public class SetNetcastAction extends Action
{
    /**
     * Null disables merging with earlier actions.
     */
    Object eventKey;
    boolean newValue;
    /**
     * Same length as the changed objects; slots for entries that are not netcasts stay false and
     * are never read.
     */
    boolean[] oldValues;
    
    public SetNetcastAction(DocumentEditor docEditor, boolean newValue)
        throws LockedException
    {
        this(docEditor, newValue, null);
    }
    public SetNetcastAction(DocumentEditor docEditor, DocumentNode[] obj, boolean newValue)
        throws LockedException
    {
        this(docEditor, obj, newValue, null);
    }
    public boolean isVisual()
    {
        return false;
    }
    public SetNetcastAction(DocumentEditor docEditor, boolean newValue, Object eventKey)
        throws LockedException
    {
        this(docEditor, docEditor.getSelectionModel().getSelection(), newValue, eventKey);
    }
    public SetNetcastAction(DocumentEditor docEditor, DocumentNode[] obj, boolean newValue, Object eventKey)
        throws LockedException
    {
        // The nodes are passed on unfiltered, but the emptiness check counts only VisualNetcast
        // nodes. doWork and undoWork skip entries that are not VisualNetcast.
        super(docEditor, obj);
        this.newValue = newValue;
        this.eventKey = eventKey;
        if(isolateNetcasts(getChangedObjects()).length == 0)
            throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
    }
    
    /**
     * Two passes: count, then cast and copy into an exact-size VisualNetcast array, keeping input
     * order; with no match it returns an empty array.
     */
    public static VisualNetcast[] isolateNetcasts(Object[] array)
    {
        int ctr = 0;
        for(int i = 0; i < array.length; i++)
        {
            if(array[i] instanceof VisualNetcast)
                ctr++;
        }
        VisualNetcast[] result = new VisualNetcast[ctr];
        ctr = 0;
        for(int i = 0; i < array.length; i++)
        {
            if(array[i] instanceof VisualNetcast)
                result[ctr++] = (VisualNetcast) array[i];
        }
        return result;
    }
 
    protected void doWork()
        throws Exception
    {
        Object[] obj = getChangedObjects();
        // Saved only once, so a redo after undo keeps the values from before the first run.
        if(oldValues == null)
        {
            oldValues = new boolean[obj.length];
            for(int i = 0; i < obj.length; i++)
                if(obj[i] instanceof VisualNetcast)
                    oldValues[i] = ((VisualNetcast) obj[i]).isSubscriptionLinksVisible();
        }
        // Every netcast gets the same value, whatever it held before.
        for(int i = 0; i < obj.length; i++)
            if(obj[i] instanceof VisualNetcast)
                ((VisualNetcast) obj[i]).setSubscriptionLinksVisible(newValue);
    }

    protected void undoWork()
        throws Exception
    {
        Object[] obj = getChangedObjects();
        for(int i = 0; i < obj.length; i++)
            if(obj[i] instanceof VisualNetcast)
                ((VisualNetcast) obj[i]).setSubscriptionLinksVisible(oldValues[i]);
    }

    protected boolean concatenateAfter(Action earlierAction)
    {
        SetNetcastAction earlier = (SetNetcastAction) earlierAction;
        if(earlier.eventKey == null || eventKey == null)
            return false;
        
        if(!earlier.eventKey.equals(eventKey))
            return false;
        
        // Adopting the earlier values makes a single undo restore visibility to what it was before
        // the earlier action.
        oldValues = earlier.oldValues;
        return true;
    }
}
