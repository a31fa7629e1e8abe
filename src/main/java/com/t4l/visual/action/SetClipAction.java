package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.util.Hashtable;

/**
 * Sets, changes or removes the clipping (crop) shape of VisualMembers.
 * <ul>
 * <li>(member, shape): the shape's outline becomes the member's clipping and the shape leaves the
 * canvas.</li>
 * <li>(nodes, restoreShapes): the clipping of every member that has one is removed; with
 * restoreShapes each removed clipping comes back as a VisualShape just above its member.</li>
 * <li>(members, clip, eventKey): every member is clipped to the given shape, in document
 * coordinates; null removes the clipping. Equal, non-null event keys merge, as while dragging crop
 * handles.</li>
 * </ul>
 * Undo puts back the exact stored clipping values and any removed or added shapes.
 */
public class SetClipAction extends Action {
	public static final long serialVersionUID=-310582713L;

	static final int TYPE_CLIP_TO_SHAPE = 0;
	static final int TYPE_UNCLIP = 1;
	static final int TYPE_SET_CLIP = 2;
	static final String NONE = new String("none");

	final int type;
	boolean restoreShapes;
	Shape newClip;
	Object eventKey;
	long memberID, shapeID;
	Action.ChildData removedShape;
	/** The stored clipping values from before the first run, keyed by member ID. */
	Hashtable originals;
	/** Member ID to the ID of the shape that unclipping put back. */
	Hashtable restoredShapeIDs;

	public SetClipAction(DocumentEditor docEditor, VisualMember member, VisualShape clip) throws LockedException {
		super(docEditor, new DocumentNode[] {member, clip}, docEditor.getSelectionModel().getSelection(), new DocumentNode[] {member});
		type = TYPE_CLIP_TO_SHAPE;
		memberID = member.getID();
		shapeID = clip.getID();
	}

	public SetClipAction(DocumentEditor docEditor, DocumentNode[] nodes, boolean restoreShapes) throws LockedException {
		super(docEditor, isolateClippedMembers(nodes));
		type = TYPE_UNCLIP;
		this.restoreShapes = restoreShapes;
	}

	public SetClipAction(DocumentEditor docEditor, VisualMember[] members, Shape clip, Object eventKey) throws LockedException {
		super(docEditor, members);
		type = TYPE_SET_CLIP;
		newClip = clip;
		this.eventKey = eventKey;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	/**
	 * Keeps the VisualMembers that have a clipping.
	 */
	public static DocumentNode[] isolateClippedMembers(DocumentNode[] nodes) {
		int ctr = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof VisualMember && ((VisualMember) nodes[i]).getClipping() != null) ctr++;
		}
		DocumentNode[] result = new DocumentNode[ctr];
		ctr = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof VisualMember && ((VisualMember) nodes[i]).getClipping() != null) result[ctr++] = nodes[i];
		}
		return result;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		SetClipAction earlier = (SetClipAction) earlierAction;
		if (type != TYPE_SET_CLIP || earlier.type != TYPE_SET_CLIP) return false;
		if (eventKey == null || earlier.eventKey == null) return false;
		if (!eventKey.equals(earlier.eventKey)) return false;
		originals = earlier.originals;
		return true;
	}

	public boolean isVCPCacheDirty() {
		return type != TYPE_SET_CLIP;
	}

	private void saveOriginals(DocumentNode[] obj) {
		if (originals != null) return;
		originals = new Hashtable();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) {
				Object old = ((VisualMember) obj[i]).getValue(VisualMember.CLIPPING_SHAPE_VALUE);
				originals.put(new Long(obj[i].getID()), old == null ? NONE : old);
			}
		}
	}

	protected void doWork() throws Exception {
		if (type == TYPE_CLIP_TO_SHAPE) {
			VisualMember member = (VisualMember) node(memberID);
			VisualShape shape = (VisualShape) node(shapeID);
			saveOriginals(new DocumentNode[] {member});
			// The outline is taken in document coordinates before the shape leaves the canvas.
			Shape outline = shape.getOutline(false);
			if (removedShape == null) removedShape = new Action.ChildData(shape);
			removedShape.remove();
			member.setClipping(outline, true);
		} else if (type == TYPE_UNCLIP) {
			DocumentNode[] obj = getChangedObjects();
			boolean firstRun = originals == null;
			saveOriginals(obj);
			if (restoreShapes && restoredShapeIDs == null) restoredShapeIDs = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				VisualMember m = (VisualMember) obj[i];
				Shape clip = m.getClipping();
				if (restoreShapes && clip != null) {
					VisualShape s = new VisualShape(m.getTransform().createTransformedShape(clip));
					DocumentNode parent = m.getParent();
					int index = parent.getIndex(m) + 1;
					if (parent instanceof VisualCanvas) ((VisualCanvas) parent).insert(s, index, false);
					else parent.insert(s, index);
					Long key = new Long(m.getID());
					// A redo gives the shape the ID it had the first time.
					if (!firstRun && restoredShapeIDs.get(key) != null) s.requestID(((Long) restoredShapeIDs.get(key)).longValue());
					restoredShapeIDs.put(key, new Long(s.getID()));
				}
				m.setClipping(null, false);
			}
		} else {
			DocumentNode[] obj = getChangedObjects();
			saveOriginals(obj);
			for (int i = 0; i < obj.length; i++) {
				((VisualMember) obj[i]).setClipping(newClip, true);
			}
		}
	}

	protected void undoWork() throws Exception {
		if (type == TYPE_CLIP_TO_SHAPE) {
			VisualMember member = (VisualMember) node(memberID);
			restore(member);
			removedShape.reinsert();
		} else {
			DocumentNode[] obj = getChangedObjects();
			for (int i = 0; i < obj.length; i++) {
				VisualMember m = (VisualMember) obj[i];
				if (restoredShapeIDs != null) {
					Long shape = (Long) restoredShapeIDs.get(new Long(m.getID()));
					DocumentNode s = shape == null ? null : node(shape.longValue());
					if (s != null) s.removeFromParent();
				}
				restore(m);
			}
		}
	}

	private DocumentNode node(long id) {
		return getDocument().getObjectID(id);
	}

	private void restore(VisualMember m) {
		Object old = originals.get(new Long(m.getID()));
		m.setValue(VisualMember.CLIPPING_SHAPE_VALUE, old == NONE ? null : old);
		m.invalidateShadow();
	}
}
