package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Repaintable;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;

import java.util.Hashtable;

/**
 * Sets the sound (AudioUtilities.KEY_AUDIO) of the VisualComponent targets, usually one canvas.
 * A null entry removes the sound. Actions with equal, non-null event keys merge into one undo
 * step.
 */
public class SetAudio extends Action {
	public static final long serialVersionUID=-602931176L;

	AudioEntry entry;
	Object eventKey;
	/** The values from before the first run, keyed by node ID. A missing value is stored as NONE. */
	Hashtable originals;
	static final String NONE = new String("none");

	public SetAudio(Repaintable repaintable, Object[] objects, SelectionModel selectionModel, AudioEntry entry, Object eventKey) throws LockedException {
		super(repaintable, toNodes(objects), selectionModel);
		this.entry = entry;
		this.eventKey = eventKey;
	}

	static DocumentNode[] toNodes(Object[] objects) {
		int ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof DocumentNode) ctr++;
		}
		DocumentNode[] nodes = new DocumentNode[ctr];
		ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof DocumentNode) nodes[ctr++] = (DocumentNode) objects[i];
		}
		return nodes;
	}

	public boolean isVisual() {
		return false;
	}

	/**
	 * Merges with an earlier SetAudio that has an equal, non-null event key; the earlier originals
	 * are kept so one undo returns to the sound from before both.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		SetAudio earlier = (SetAudio) earlierAction;
		if (eventKey == null || earlier.eventKey == null) return false;
		if (!eventKey.equals(earlier.eventKey)) return false;
		originals = earlier.originals;
		return true;
	}

	protected void doWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		if (originals == null) {
			originals = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualComponent) {
					Object old = ((VisualComponent) obj[i]).getValue(AudioUtilities.KEY_AUDIO);
					originals.put(new Long(obj[i].getID()), old == null ? NONE : old);
				}
			}
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent)
				((VisualComponent) obj[i]).setValue(AudioUtilities.KEY_AUDIO, entry);
		}
	}

	protected void undoWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				Object old = originals.get(new Long(obj[i].getID()));
				((VisualComponent) obj[i]).setValue(AudioUtilities.KEY_AUDIO, old == NONE ? null : old);
			}
		}
	}
}
