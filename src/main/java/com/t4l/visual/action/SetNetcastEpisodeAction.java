package com.t4l.visual.action;

import java.util.Arrays;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

public class SetNetcastEpisodeAction extends Action
{
    /**
     * Counter read by the type constants below while the class initialises; static initialisers
     * run in textual order, so it is 0 before the first constant is assigned.
     */
    private static int ctr = 0;
    
    /**
     * Each constant takes the counter and then bumps it, giving TYPE_NAME 0, TYPE_AUTHOR 1 and so
     * on up to TYPE_PUBDATE 6.
     */
    public static final int TYPE_NAME = ctr++;
    public static int TYPE_AUTHOR = ctr++;
    public static int TYPE_COPYRIGHT = ctr++;
    public static int TYPE_DESCRIPTION = ctr++;
    public static int TYPE_EMAIL = ctr++;
    public static int TYPE_NETCASTLINK = ctr++;
    public static int TYPE_PUBDATE = ctr++;
    
    /**
     * Stored but not compared in concatenateAfter; merging in this class depends only on type and
     * objects.
     */
    Object eventKey;
    String newValue;
    /**
     * Index-aligned with the changed objects; entries that are not episodes keep null.
     */
    String[] oldValues;
    /**
     * One of the TYPE_ constants; any other value makes doWork and undoWork change nothing.
     */
    int type;
    
    public SetNetcastEpisodeAction(DocumentEditor docEditor, int type, String newValue)
        throws LockedException
    {
        this(docEditor, type, newValue, null);
    }
    public SetNetcastEpisodeAction(DocumentEditor docEditor, DocumentNode[] obj, int type, String newValue)
        throws LockedException
    {
        this(docEditor, obj, type, newValue, null);
    }
    public boolean isVisual()
    {
        return false;
    }
    public SetNetcastEpisodeAction(DocumentEditor docEditor, int type, String newValue, Object eventKey)
        throws LockedException
    {
        this(docEditor, docEditor.getSelectionModel().getSelection(), type, newValue, eventKey);
    }
    public SetNetcastEpisodeAction(DocumentEditor docEditor, DocumentNode[] obj, int type, String newValue, Object eventKey)
        throws LockedException
    {
        super(docEditor, obj);
        this.type = type;
        this.newValue = newValue;
        this.eventKey = eventKey;
        // The emptiness check counts every node passed in, not only episodes.
        if(getChangedObjects().length == 0)
            throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
        // Leaves the selection unchanged across the action by setting the after-selection to the
        // before-selection.
        setSelectionAfterAction(getSelectionBeforeAction());
    }
    
    /**
     * Resolves each entry to an episode: a netcast is replaced by its channel, a channel by its
     * selected episode, and an episode is kept as it is. So a netcast whose channel has a selected
     * episode yields that episode. The same resolution runs twice, once to size the array and once
     * to fill it, in input order.
     */
    public static VisualNetcastEpisode[] isolateEpisode(Object[] array)
    {
        int ctr = 0;
        for(int i = 0; i < array.length; i++)
        {
            Object obj = array[i];
            if(obj instanceof VisualNetcast)
                obj = ((VisualNetcast) obj).getChannel();
            if(obj instanceof VisualNetcastChannel)
                obj = ((VisualNetcastChannel) obj).getSelectedEpisode();
            if(obj instanceof VisualNetcastEpisode)
                ctr++;
        }
        VisualNetcastEpisode[] result = new VisualNetcastEpisode[ctr];
        ctr = 0;
        for(int i = 0; i < array.length; i++)
        {
            Object obj = array[i];
            if(obj instanceof VisualNetcast)
                obj = ((VisualNetcast) obj).getChannel();
            if(obj instanceof VisualNetcastChannel)
                obj = ((VisualNetcastChannel) obj).getSelectedEpisode();
            if(obj instanceof VisualNetcastEpisode)
                result[ctr++] = (VisualNetcastEpisode) obj;
        }
        return result;
    }
    
    protected boolean isConsideringTree()
    {
        return false;
    }

    protected void doWork()
        throws Exception
    {
        Object[] obj = getChangedObjects();
        // Only the first run saves old values, so a redo after undo still restores what was there
        // before the first run.
        if(oldValues == null)
        {
            oldValues = new String[obj.length];
            for(int i = 0; i < obj.length; i++)
            {
                if(obj[i] instanceof VisualNetcastEpisode)
                {
                    // The chain tests the constants in order, and exactly one branch matches a
                    // valid type.
                    if(type == TYPE_NAME)
                        oldValues[i] = ((VisualNetcastEpisode) obj[i]).getName();
                    else if(type == TYPE_AUTHOR)
                        oldValues[i] = ((VisualNetcastEpisode) obj[i]).getAuthor();
                    else if(type == TYPE_COPYRIGHT)
                        oldValues[i] = ((VisualNetcastEpisode) obj[i]).getCopyright();
                    else if(type == TYPE_DESCRIPTION)
                        oldValues[i] = ((VisualNetcastEpisode) obj[i]).getDescription();
                    else if(type == TYPE_EMAIL)
                        oldValues[i] = ((VisualNetcastEpisode) obj[i]).getEmail();
                    else if(type == TYPE_NETCASTLINK)
                        oldValues[i] = ((VisualNetcastEpisode) obj[i]).getNetcastLink();
                    else if(type == TYPE_PUBDATE)
                        oldValues[i] = ((VisualNetcastEpisode) obj[i]).getPubDate();
                }
            }
        }
        for(int i = 0; i < obj.length; i++)
        {
            // Every matching episode receives the same new value.
            if(obj[i] instanceof VisualNetcastEpisode)
            {
                if(type == TYPE_NAME)
                    ((VisualNetcastEpisode) obj[i]).setName(newValue);
                else if(type == TYPE_AUTHOR)
                    ((VisualNetcastEpisode) obj[i]).setAuthor(newValue);
                else if(type == TYPE_COPYRIGHT)
                    ((VisualNetcastEpisode) obj[i]).setCopyright(newValue);
                else if(type == TYPE_DESCRIPTION)
                    ((VisualNetcastEpisode) obj[i]).setDescription(newValue);
                else if(type == TYPE_EMAIL)
                    ((VisualNetcastEpisode) obj[i]).setEmail(newValue);
                else if(type == TYPE_NETCASTLINK)
                    ((VisualNetcastEpisode) obj[i]).setNetcastLink(newValue);
                else if(type == TYPE_PUBDATE)
                    ((VisualNetcastEpisode) obj[i]).setPubDate(newValue);
            }
        }
    }

    protected void undoWork()
        throws Exception
    {
        Object[] obj = getChangedObjects();
        for(int i = 0; i < obj.length; i++)
        {
            if(obj[i] instanceof VisualNetcastEpisode)
            {
                if(type == TYPE_NAME)
                    ((VisualNetcastEpisode) obj[i]).setName(oldValues[i]);
                else if(type == TYPE_AUTHOR)
                    ((VisualNetcastEpisode) obj[i]).setAuthor(oldValues[i]);
                else if(type == TYPE_COPYRIGHT)
                    ((VisualNetcastEpisode) obj[i]).setCopyright(oldValues[i]);
                else if(type == TYPE_DESCRIPTION)
                    ((VisualNetcastEpisode) obj[i]).setDescription(oldValues[i]);
                else if(type == TYPE_EMAIL)
                    ((VisualNetcastEpisode) obj[i]).setEmail(oldValues[i]);
                else if(type == TYPE_NETCASTLINK)
                    ((VisualNetcastEpisode) obj[i]).setNetcastLink(oldValues[i]);
                else if(type == TYPE_PUBDATE)
                    ((VisualNetcastEpisode) obj[i]).setPubDate(oldValues[i]);
            }
        }
    }

    /**
     * Merges with an earlier SetNetcastEpisodeAction of the same type on the same changed objects,
     * without comparing eventKey. The
     * earlier oldValues replace this action's, so undo restores the values from before the earlier
     * action.
     */
    protected boolean concatenateAfter(Action earlierAction)
    {
        SetNetcastEpisodeAction earlier = (SetNetcastEpisodeAction) earlierAction;
        // Arrays.equals compares element by element with equals, so both actions need the same
        // objects in the same order and count.
        if(type != earlier.type || !Arrays.equals(getChangedObjects(), earlier.getChangedObjects()))
            return false;
        
        oldValues = earlier.oldValues;
        return true;
    }
}
