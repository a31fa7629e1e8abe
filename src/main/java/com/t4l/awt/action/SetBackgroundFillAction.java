/*
 * Records and changes the background fill of the changed objects that are BackgroundFillable, as
 * an undoable action with two modes: set a color, which also turns the fill on, or only turn the
 * fill on or off. The first time doWork runs, it saves each fillable's active flag and color into
 * originals, keyed by node ID, and then applies the change. undoWork writes those saved values
 * back, matched by the same ID. concatenateAfter lets actions that share an event key share one
 * snapshot, so a single undo returns to the state before the whole run.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

import java.awt.Color;
import java.util.Hashtable;

public class SetBackgroundFillAction extends Action
{
	public static final int TYPE_SET_COLOR = 0;
	public static final int TYPE_SET_STATE = 1;
	Color newFill;
	Object eventKey;
	public final int type;
	boolean newState;

	/**
	 * Counts matches in a first pass so the result is sized exactly, then fills it in a second
	 * pass in input order; e.g. [fillable, String, fillable] gives a two-element array, and empty
	 * input gives an empty array.
	 */
	public static BackgroundFillable[]
	isolateBackgroundFillables(final Object[] array)
	{
		int ctr = 0;
		for (int i = 0; i < array.length; ++i) {
			if (array[i] instanceof BackgroundFillable)
				ctr++;
		}

		BackgroundFillable[] fillables = new BackgroundFillable[ctr];
		ctr = 0;

		for (int i = 0; i < array.length; ++i) {
			if (array[i] instanceof BackgroundFillable)
				fillables[ctr++] = (BackgroundFillable) array[i];
		}

		return fillables;
	}

	public SetBackgroundFillAction(DocumentEditor doc,
			DocumentNode[] selection, Color newFill, Object eventKey)
			throws IllegalArgumentException, LockedException {
		super(doc, selection);
		this.newFill = newFill;
		this.eventKey = eventKey;
		type = TYPE_SET_COLOR;
	}

	public SetBackgroundFillAction(DocumentEditor doc,
			DocumentNode[] selection, boolean newState)
			throws IllegalArgumentException, LockedException {
		super(doc, selection);
		this.newState = newState;
		type = TYPE_SET_STATE;
	}

	/**
	 *  Append an action to this action. It's assumed that "other" is of the
	 *  exact same class as "this".
	 */
	public boolean concatenateAfter(final Action action) {
        SetBackgroundFillAction other = (SetBackgroundFillAction) action;
	    // Merges only when both actions have the same mode and equal, non-null event keys; a null
	    // key on either side never merges.
	    if (other.type != type) return false;
		if (other.eventKey == null || eventKey == null)
			return false;
		else if (!other.eventKey.equals(eventKey))
			return false;
		else {
            // Adopting the other action's snapshot means undoing this action restores the values
            // that the other action recorded before it first changed anything.
            originals = other.originals;
			return true;
		}
	}

    Hashtable originals;

	public void doWork() {
        Object[] obj = getChangedObjects();
        
        // The snapshot is taken only once, so a redo or an adopted snapshot is never overwritten
        // with already-changed values.
        if (originals == null) {
        	originals = new Hashtable();
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof BackgroundFillable) {
                    Entry e = new Entry((BackgroundFillable)obj[i]);
                    originals.put(new Long(((DocumentNode) obj[i]).getID()), e);
                }
            }
        }
        
		for (int i = 0; i < obj.length; ++i) {
			if (obj[i] instanceof BackgroundFillable) {
			    if (type == TYPE_SET_STATE)
	                ((BackgroundFillable)obj[i]).setBackgroundFillActive(newState);
			    else {
			        ((BackgroundFillable) obj[i]).setBackgroundFill(newFill);
                    ((BackgroundFillable)obj[i]).setBackgroundFillActive(true);
                }
			}
        }
	}

	public void undoWork() {
        Object[] obj = getChangedObjects();
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof BackgroundFillable) {
                Object key = new Long(((DocumentNode)obj[i]).getID());
                // Each fillable here needs the entry doWork stored under the same Long ID.
                Entry e = (Entry)originals.get(key);
                e.restore((BackgroundFillable)obj[i]);
            }
        }
	}

	class Entry
	{
	    boolean active;
	    Color color;

	    public Entry(BackgroundFillable b)
	    {
	        active = b.isBackgroundFillActive();
	        color = b.getBackgroundFill();
	    }

        public void restore(BackgroundFillable b)
	    {
            b.setBackgroundFillActive(active);
            b.setBackgroundFill(color);
	    }
	}

	protected boolean isConsideringTree() {
		return true;
	}
}
