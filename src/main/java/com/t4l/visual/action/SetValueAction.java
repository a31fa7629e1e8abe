package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;

import java.util.Hashtable;

/**
 * Sets one stored value (such as "cell background" or "tableHAlign") on each VisualComponent
 * target. A null value removes it. Equal, non-null event keys merge into one undo step.
 */
public class SetValueAction extends Action {
	public static final long serialVersionUID=-11862230L;

	static final String NONE = new String("none");

	String key;
	Object value;
	Object eventKey;
	/** Each target's value from before the first run, keyed by ID; NONE stands for no value. */
	Hashtable originals;

	public SetValueAction(DocumentEditor docEditor, Object[] objects, String key, Object value, Object eventKey) throws LockedException {
		super(docEditor, SetAudio.toNodes(objects));
		if (key == null) throw new NullPointerException("The key must not be null.");
		this.key = key;
		this.value = value;
		this.eventKey = eventKey;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		SetValueAction earlier = (SetValueAction) earlierAction;
		if (eventKey == null || earlier.eventKey == null) return false;
		if (!eventKey.equals(earlier.eventKey) || !key.equals(earlier.key)) return false;
		originals = earlier.originals;
		return true;
	}

	protected void doWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		if (originals == null) {
			originals = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualComponent) {
					Object old = ((VisualComponent) obj[i]).getValue(key);
					originals.put(new Long(obj[i].getID()), old == null ? NONE : old);
				}
			}
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent)
				((VisualComponent) obj[i]).setValue(key, value);
		}
	}

	protected void undoWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				Object old = originals.get(new Long(obj[i].getID()));
				((VisualComponent) obj[i]).setValue(key, old == NONE ? null : old);
			}
		}
	}
}
