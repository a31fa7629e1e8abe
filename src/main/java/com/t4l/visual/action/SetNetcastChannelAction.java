package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;

import java.util.Vector;

/**
 * Undoable action that sets one text field of netcast channels. Each target stands for the
 * channel it is in or holds: a netcast gives its channel, and any node inside a channel (a scroll
 * pane, an episode) gives that channel. The type field selects which field.
 */
public class SetNetcastChannelAction extends Action
{
    private static int ctr = 0;

    /**
     * The constants are numbered in declaration order from ctr: TYPE_NAME is 0 and TYPE_PUBDATE is
     * 7.
     */
    public static final int TYPE_NAME = ctr++;
    public static final int TYPE_AUTHOR = ctr++;
    public static final int TYPE_COPYRIGHT = ctr++;
    public static final int TYPE_DESCRIPTION = ctr++;
    public static final int TYPE_NETCASTIMAGE = ctr++;
    public static final int TYPE_NETCASTLINK = ctr++;
    public static final int TYPE_EMAIL = ctr++;
    public static final int TYPE_PUBDATE = ctr++;

    Object eventKey;
    String newValue;
    String[] oldValues;
    int type;

    public SetNetcastChannelAction(DocumentEditor docEditor, Object[] obj, int type, String newValue, Object eventKey)
        throws LockedException
    {
        super(docEditor, isolateChannels(obj));
        if(type < TYPE_NAME || type > TYPE_PUBDATE)
            throw new IllegalArgumentException("Unknown channel field: " + type);
        this.type = type;
        this.newValue = newValue;
        this.eventKey = eventKey;
        if(getChangedObjects().length == 0)
            throw new IllegalArgumentException("There were no netcast channels among the objects provided.");
        setSelectionAfterAction(getSelectionBeforeAction());
    }

    public boolean isVisual()
    {
        return true;
    }

    protected boolean isConsideringTree()
    {
        return false;
    }

    /**
     * Maps each object to its channel, once each, in input order.
     */
    public static DocumentNode[] isolateChannels(Object[] array)
    {
        Vector v = new Vector();
        for(int i = 0; i < array.length; i++)
        {
            Object obj = array[i];
            // Walk up until a channel or a netcast turns up.
            while(obj instanceof DocumentNode && !(obj instanceof VisualNetcastChannel) && !(obj instanceof VisualNetcast))
                obj = ((DocumentNode) obj).getParent();
            if(obj instanceof VisualNetcast)
                obj = ((VisualNetcast) obj).getChannel();
            if(obj instanceof VisualNetcastChannel && !v.contains(obj))
                v.add(obj);
        }
        DocumentNode[] result = new DocumentNode[v.size()];
        v.toArray(result);
        return result;
    }

    private String get(VisualNetcastChannel c)
    {
        if(type == TYPE_NAME) return c.getName();
        if(type == TYPE_AUTHOR) return c.getAuthor();
        if(type == TYPE_COPYRIGHT) return c.getCopyright();
        if(type == TYPE_DESCRIPTION) return c.getDescription();
        if(type == TYPE_NETCASTIMAGE) return c.getNetcastImage();
        if(type == TYPE_NETCASTLINK) return c.getNetcastLink();
        if(type == TYPE_EMAIL) return c.getEmail();
        return c.getPubDate();
    }

    private void set(VisualNetcastChannel c, String value)
    {
        if(type == TYPE_NAME) c.setName(value);
        else if(type == TYPE_AUTHOR) c.setAuthor(value);
        else if(type == TYPE_COPYRIGHT) c.setCopyright(value);
        else if(type == TYPE_DESCRIPTION) c.setDescription(value);
        else if(type == TYPE_NETCASTIMAGE) c.setNetcastImage(value);
        else if(type == TYPE_NETCASTLINK) c.setNetcastLink(value);
        else if(type == TYPE_EMAIL) c.setEmail(value);
        else c.setPubDate(value);
    }

    protected void doWork()
        throws Exception
    {
        Object[] obj = getChangedObjects();
        // Old values are captured on the first run only, indexed like getChangedObjects().
        if(oldValues == null)
        {
            oldValues = new String[obj.length];
            for(int i = 0; i < obj.length; i++)
                oldValues[i] = get((VisualNetcastChannel) obj[i]);
        }
        for(int i = 0; i < obj.length; i++)
            set((VisualNetcastChannel) obj[i], newValue);
    }

    protected void undoWork()
        throws Exception
    {
        Object[] obj = getChangedObjects();
        for(int i = 0; i < obj.length; i++)
            set((VisualNetcastChannel) obj[i], oldValues[i]);
    }

    /**
     * Merges with an earlier action on the same field that has an equal, non-null event key. Its
     * oldValues are kept so one undo returns to the values from before both.
     */
    protected boolean concatenateAfter(Action earlierAction)
    {
        SetNetcastChannelAction earlier = (SetNetcastChannelAction) earlierAction;
        if(earlier.eventKey == null || eventKey == null)
            return false;
        if(!earlier.eventKey.equals(eventKey) || earlier.type != type)
            return false;
        oldValues = earlier.oldValues;
        return true;
    }
}
