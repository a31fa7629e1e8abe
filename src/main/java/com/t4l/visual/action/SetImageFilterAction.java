package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;

/**
 * Sets the image filters of VisualMembers, or, when global, the document's global filter
 * (ImageFilter.IMAGEFILTER_GLOBAL_KEY) that every member of the document is drawn through. The
 * filters are copied when the action is made, and the replaced filters are copied before the first
 * run, so later edits of the filter objects change neither the redo nor the undo. Equal, non-null
 * event keys merge into one undo step.
 */
public class SetImageFilterAction extends Action {
	public static final long serialVersionUID=-70012845L;

	static final String NONE = new String("none");

	ImageFilter[] filters;
	Object eventKey;
	boolean global;
	/** Member ID to its filters from before the first run; NONE stands for no filter. */
	Hashtable originals;
	/** The global filter from before the first run, or NONE. */
	Object originalGlobal;

	public SetImageFilterAction(DocumentEditor docEditor, DocumentNode[] nodes, ImageFilter[] filters, Object eventKey, boolean global) throws LockedException {
		super(docEditor, global ? nodes : isolateMembers(nodes));
		this.filters = copy(filters);
		this.eventKey = eventKey;
		this.global = global;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	/**
	 * Sets one filter. With append the filter is added after each member's current filters instead
	 * of replacing them; a global filter is always replaced.
	 */
	public SetImageFilterAction(DocumentEditor docEditor, DocumentNode[] nodes, ImageFilter filter, boolean global, boolean append) throws LockedException {
		this(docEditor, nodes, filter == null ? null : new ImageFilter[] {filter}, null, global);
		this.append = append && !global;
	}

	public SetImageFilterAction(DocumentEditor docEditor, Object[] nodes, ImageFilter filter, boolean global) throws LockedException {
		this(docEditor, toNodes(nodes), filter, global, false);
	}

	boolean append;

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

	/**
	 * Clones each filter; a filter that can't be cloned is kept as it is.
	 */
	static ImageFilter[] copy(ImageFilter[] f) {
		if (f == null) return null;
		ImageFilter[] c = new ImageFilter[f.length];
		for (int i = 0; i < f.length; i++) {
			c[i] = copy(f[i]);
		}
		return c;
	}

	static ImageFilter copy(ImageFilter f) {
		if (f == null) return null;
		try {
			return (ImageFilter) f.clone();
		} catch (CloneNotSupportedException e) {
			return f;
		}
	}

	public boolean isVCPCacheDirty() {
		return global;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		SetImageFilterAction earlier = (SetImageFilterAction) earlierAction;
		if (eventKey == null || earlier.eventKey == null) return false;
		if (!eventKey.equals(earlier.eventKey) || global != earlier.global) return false;
		originals = earlier.originals;
		originalGlobal = earlier.originalGlobal;
		return true;
	}

	protected void doWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		if (global) {
			Document doc = getDocument();
			if (doc == null) return;
			if (originalGlobal == null) {
				Object old = doc.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
				originalGlobal = old instanceof ImageFilter ? copy((ImageFilter) old) : (old == null ? NONE : old);
			}
			setGlobal(doc, filters == null || filters.length == 0 ? null : copy(filters[0]));
			return;
		}
		if (originals == null) {
			originals = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				ImageFilter[] old = ((VisualMember) obj[i]).copyImageFilter();
				originals.put(new Long(obj[i].getID()), old == null ? (Object) NONE : old);
			}
		}
		for (int i = 0; i < obj.length; i++) {
			VisualMember m = (VisualMember) obj[i];
			ImageFilter[] f = copy(filters);
			if (append && f != null) {
				ImageFilter[] old = copy(getOriginal(m));
				if (old != null) {
					ImageFilter[] t = new ImageFilter[old.length + f.length];
					System.arraycopy(old, 0, t, 0, old.length);
					System.arraycopy(f, 0, t, old.length, f.length);
					f = t;
				}
			}
			m.setImageFilter(f);
		}
	}

	private ImageFilter[] getOriginal(VisualMember m) {
		Object old = originals.get(new Long(m.getID()));
		return old == NONE ? null : (ImageFilter[]) old;
	}

	/**
	 * Stores the global filter and marks every member of the document dirty, so cached renderings
	 * are rebuilt through the new filter.
	 */
	private void setGlobal(Document doc, Object filter) {
		doc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, filter);
		markDirty(doc.getRoot());
	}

	private static void markDirty(DocumentNode node) {
		if (node == null) return;
		if (node instanceof VisualMember) ((VisualMember) node).setDirty(true);
		for (int i = 0; i < node.getChildCount(); i++) {
			markDirty(node.getChildAt(i));
		}
	}

	protected void undoWork() throws Exception {
		if (global) {
			Document doc = getDocument();
			if (doc == null) return;
			setGlobal(doc, originalGlobal == NONE ? null : (originalGlobal instanceof ImageFilter ? copy((ImageFilter) originalGlobal) : originalGlobal));
			return;
		}
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			VisualMember m = (VisualMember) obj[i];
			m.setImageFilter(copy(getOriginal(m)));
		}
	}
}
