package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;

/**
 * Turns the image filters of the selected members on or off without removing them. Each member's
 * state from before the first run is kept for undo. Equal, non-null event keys, as from one click
 * or drag in FRMultiFilterEditor, merge into one undo step.
 */
public class SetFilterActiveAction extends Action {
	public static final long serialVersionUID = -3107788524L;

	boolean active;
	Object eventKey;
	/** Member ID to its filter-active state from before the first run. */
	Hashtable originals;

	/**
	 * Acts on the VisualMembers of the document editor's selection.
	 */
	public SetFilterActiveAction(DocumentEditor docEditor, boolean active, Object eventKey) throws LockedException {
		this(docEditor, isolateMembers(docEditor.getSelectionModel().getSelection()), active, eventKey);
	}

	public SetFilterActiveAction(DocumentEditor docEditor, DocumentNode[] members, boolean active, Object eventKey) throws LockedException {
		super(docEditor, members);
		this.active = active;
		this.eventKey = eventKey;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	static DocumentNode[] isolateMembers(DocumentNode[] nodes) {
		int ctr = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof VisualMember) ctr++;
		}
		DocumentNode[] members = new DocumentNode[ctr];
		ctr = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof VisualMember) members[ctr++] = nodes[i];
		}
		return members;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		SetFilterActiveAction earlier = (SetFilterActiveAction) earlierAction;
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
				originals.put(new Long(obj[i].getID()), Boolean.valueOf(((VisualMember) obj[i]).isFilterActive()));
			}
		}
		for (int i = 0; i < obj.length; i++) {
			setActive((VisualMember) obj[i], active);
		}
	}

	protected void undoWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			Boolean b = (Boolean) originals.get(new Long(obj[i].getID()));
			if (b != null) setActive((VisualMember) obj[i], b.booleanValue());
		}
	}

	/**
	 * The member is marked dirty, so its cached filtered rendering is rebuilt.
	 */
	private static void setActive(VisualMember m, boolean b) {
		m.setFilterActive(b);
		m.setDirty(true);
	}
}
