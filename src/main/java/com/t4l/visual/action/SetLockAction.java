/*
 * Locks or unlocks the chosen lockable visual components as one undoable step, setting every
 * component to the same new state. The first doWork records each component's prior locked flag
 * under its ID, and undoWork reads that map back, so a redo keeps the snapshot from before the
 * first run. An action with no components is refused when it is built, and it never merges with an
 * earlier action.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualComponent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SetLockAction extends Action
{
    /**
     * Maps each component's ID, boxed as a Long, to its Boolean locked state before the first
     * doWork; it stays null until then.
     */
    Hashtable originals;
    boolean newState;
    
    public SetLockAction(DocumentEditor docEditor, boolean newState)
        throws LockedException
    {
        // Only lockable VisualComponents from the current selection reach the base class.
        this(docEditor, isolateLockableComponents(docEditor.getSelectionModel().getSelection()), newState);
    }
    public SetLockAction(DocumentEditor docEditor, DocumentNode[] objects, boolean newState)
        throws LockedException
    {
        super(docEditor, objects);
        this.newState = newState;
        // The count comes from the base class after super, so a selection holding, say, only
        // non-lockable nodes ends in a RuntimeException here.
        if(getChangedObjects().length == 0)
            throw new RuntimeException("No objects in the selection were VisualComponents, or the selection was empty.");
    }

    public boolean abortIfLocked()
    {
        return false;
    }

    public static DocumentNode[] isolateLockableComponents(DocumentNode[] obj)
    {
        //Filter out any other objects, leaving only the lockable
        //VisualComponents that are members of 'obj'.
        List lockableComponents = new ArrayList();
        // Keeps input order; an empty input gives an empty array.
        for(int i = 0; i < obj.length; i++)
        {
            if(obj[i] instanceof VisualComponent && obj[i].isLockable())
            {
                lockableComponents.add(obj[i]);
            }
        }
        return DocumentNodeUtils.toDocumentNodeArray(lockableComponents);
    }
    
    public boolean concatenateAfter(Action earlierAction)
    {
        return false;
    }

    public void doWork()
    {
        DocumentNode[] obj = getChangedObjects();//There should only be
                                    //VisualComponents in the array.
        if(originals == null)
        {
            originals = new Hashtable();
            for(int i = 0; i < obj.length; i++)
            {
                VisualComponent c = (VisualComponent) obj[i];
                originals.put(new Long(c.getID()),
                              new Boolean(c.isLocked()));
            }
        }
        for(int i = 0; i < obj.length; i++)
        {
            VisualComponent c = (VisualComponent) obj[i];
            c.setLocked(newState);
        }
    }

    public void undoWork()
    {
        Object[] obj = getChangedObjects();//There should only be
                                           //VisualComponents in the array.
        for(int i = 0; i < obj.length; i++)
        {
            VisualComponent c = (VisualComponent) obj[i];
            Boolean b = (Boolean) originals.get(new Long(c.getID()));
            // Restores by ID lookup rather than by position in the array.
            c.setLocked(b);
        }
    }
}
