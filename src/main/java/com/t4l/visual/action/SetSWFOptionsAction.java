/*
 * Turns looping on or off for the VisualSWFMember leaf objects of the current selection as one
 * undoable step. The first doWork records each member's previous looping flag under its ID, and
 * undoWork reads that map back. The action never merges with an earlier one and is refused when it
 * is built if no member is found.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualSWFMember;

import java.util.Hashtable;

public class SetSWFOptionsAction extends Action
{
    /**
     * Maps each member's ID, as a Long, to a one-element boolean array holding its looping flag
     * before the first doWork.
     */
    Hashtable originals;
    boolean newLoop;
    
    public SetSWFOptionsAction(DocumentEditor docEditor, boolean newLoop)
        throws LockedException
    {
        // Draws from the selection's leaf objects rather than from the selection itself.
        super(docEditor, isolateVisualSWFMembers(docEditor.getSelectionModel().getLeafObjects()));
        this.newLoop = newLoop;
        if(getChangedObjects().length == 0)
            throw new RuntimeException("No objects in the selection were VisualSWFMember, or the selection was empty.");
    }

    public static VisualComponent[] isolateVisualSWFMembers(Object[] obj)
    {
        //Filter out any other objects, leaving only the
        //VisualSWFMembers that are members of 'obj'.
        int ctr = 0;
        // Counts the matches, then fills an exact-size array in input order; the array is typed
        // VisualComponent but holds only VisualSWFMembers.
        for(int i = 0; i < obj.length; i++)
        {
            if(obj[i] instanceof VisualSWFMember)
                ctr++;
        }
        VisualComponent[] c = new VisualComponent[ctr];
        ctr = 0;
        for(int i = 0; i < obj.length; i++)
        {
            if(obj[i] instanceof VisualSWFMember)
                c[ctr++] = (VisualSWFMember) obj[i];
        }
        return c;
    }
    
    protected boolean concatenateAfter(Action earlierAction)
    {
        return false;
    }

    protected void doWork()
        throws Exception
    {
        Object[] obj = getChangedObjects();//There should only be
                                    //VisualSWFMembers in the array.
        if(originals == null)
        {
            originals = new Hashtable();
            for(int i = 0; i < obj.length; i++)
            {
                VisualSWFMember c = (VisualSWFMember) obj[i];
                boolean[] old = new boolean[]{
                    c.isLooping()
                };
                originals.put(new Long(c.getID()), old);
            }
        }
        for(int i = 0; i < obj.length; i++)
        {
            VisualSWFMember c = (VisualSWFMember) obj[i];
            c.setLooping(newLoop);
        }
    }

    protected void undoWork()
        throws Exception
    {
        Object[] obj = getChangedObjects();//There should only be
                                           //VisualSWFMembers in the array.
        for(int i = 0; i < obj.length; i++)
        {
            VisualSWFMember c = (VisualSWFMember) obj[i];
            // Looked up by ID, not by position.
            boolean[] b = (boolean[]) originals.get(new Long(c.getID()));
            c.setLooping(b[0]);
        }
    }
}
