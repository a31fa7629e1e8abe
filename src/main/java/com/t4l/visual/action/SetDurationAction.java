package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.util.Hashtable;

/**
 * Sets how long canvases play, in seconds. A VisualCanvas target gets the new duration itself. A
 * VisualCanvasGroup target gets it as its total: each of its canvases is scaled by the same
 * factor, or, when they add up to nothing, they share the total equally. Equal, non-null event
 * keys merge into one undo step.
 */
public class SetDurationAction extends Action {
	public static final long serialVersionUID=-51190377L;

	float duration;
	Object eventKey;
	/** Each changed canvas's cadence from before the first run, keyed by canvas ID. */
	Hashtable originals;

	public SetDurationAction(DocumentEditor docEditor, DocumentNode[] nodes, float duration) throws LockedException {
		this(docEditor, nodes, duration, null);
	}

	public SetDurationAction(DocumentEditor docEditor, DocumentNode[] nodes, float duration, Object eventKey) throws LockedException {
		super(docEditor, nodes);
		if (duration < 0) throw new IllegalArgumentException("The duration (" + duration + ") must not be negative.");
		this.duration = duration;
		this.eventKey = eventKey;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	public boolean isVisual() {
		return false;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		SetDurationAction earlier = (SetDurationAction) earlierAction;
		if (eventKey == null || earlier.eventKey == null) return false;
		if (!eventKey.equals(earlier.eventKey)) return false;
		originals = earlier.originals;
		return true;
	}

	/**
	 * Returns the canvases a target stands for.
	 */
	private static VisualCanvas[] getCanvases(DocumentNode node) {
		if (node instanceof VisualCanvas) return new VisualCanvas[] {(VisualCanvas) node};
		if (node instanceof VisualCanvasGroup) return ((VisualCanvasGroup) node).getCanvases();
		return new VisualCanvas[0];
	}

	protected void doWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		if (originals == null) {
			originals = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				VisualCanvas[] c = getCanvases(obj[i]);
				for (int j = 0; j < c.length; j++) {
					Long key = new Long(c[j].getID());
					if (originals.get(key) == null) originals.put(key, new Integer(c[j].getCadence()));
				}
			}
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualCanvas) {
				setDuration((VisualCanvas) obj[i], duration);
			} else if (obj[i] instanceof VisualCanvasGroup) {
				VisualCanvas[] c = getCanvases(obj[i]);
				if (c.length == 0) continue;
				double total = 0;
				for (int j = 0; j < c.length; j++) total += c[j].getDuration();
				for (int j = 0; j < c.length; j++) {
					if (total > 0) setDuration(c[j], c[j].getDuration() * duration / total);
					else setDuration(c[j], duration / c.length);
				}
			}
		}
	}

	/**
	 * A canvas keeps its duration as a cadence in ticks of its time scale, so the seconds are
	 * rounded to the nearest tick.
	 */
	private static void setDuration(VisualCanvas c, double seconds) {
		c.setCadence((int) Math.round(seconds * c.getTimeScale()));
	}

	protected void undoWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			VisualCanvas[] c = getCanvases(obj[i]);
			for (int j = 0; j < c.length; j++) {
				Integer cadence = (Integer) originals.get(new Long(c[j].getID()));
				if (cadence != null) c[j].setCadence(cadence.intValue());
			}
		}
	}
}
