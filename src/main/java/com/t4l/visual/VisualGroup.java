package com.t4l.visual;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.GroupAction;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Members grouped so they move, scale and paint as one. The children lie in the group's own
 * coordinates; the group's transform applies to all of them. A group marked as a button is one
 * object for the user and is not ungrouped.
 */
public class VisualGroup extends VisualMember {

	public static final long serialVersionUID = 1L;

	/** Whether groups hide their members in tree views. */
	public static boolean HIDE_CHILDREN_OF_GROUPS = false;

	public static final String BUTTON_KEY = "button";

	public static final String UNGROUPABLE_KEY = "ungroupable";

	private transient GeneralPath cachedOutline;

	public VisualGroup() {
		setHidingChildrenInTreeNodeView(HIDE_CHILDREN_OF_GROUPS);
	}

	/**
	 * Makes a group of the members, after the values in the tag (if any) are read.
	 *
	 * @param members the members the group holds, bottom first.
	 */
	public VisualGroup(Object[] members, XMLTag tag, Hashtable resources) {
		this();
		if (tag != null)
			loadKeys(tag, resources);
		boolean wasLocked = isLocked();
		setLocked(false);
		for (int i = 0; members != null && i < members.length; i++) {
			if (members[i] instanceof VisualMember)
				add((VisualMember) members[i]);
		}
		setLocked(wasLocked);
	}

	public VisualGroup(VisualGroup g) {
		this();
		assign(g);
	}

	/**
	 * Reads a group written by outputXML: its members first, then the group around them. Buttons
	 * are groups whose fill goes to their members.
	 */
	public static VisualGroup read(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
		Vector v = new Vector();
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag child = tag.getTag(i);
			if (child.getName().equalsIgnoreCase("child"))
				v.add(VisualMember.createVisualMember(child, resources, fm));
		}
		VisualGroup g = new VisualGroup(v.toArray(), tag, resources);
		if (g.isButton()) {
			VisualGroup button = new VisualFillableGroup(g);
			g.removeAll();
			return button;
		}
		return g;
	}

	/**
	 * Makes a group of the members given (other objects are skipped). The members leave their
	 * parents; the group has no transform of its own.
	 */
	public static VisualGroup createGroup(Object[] objects) {
		VisualGroup g = new VisualGroup();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof VisualMember) {
				VisualMember m = (VisualMember) objects[i];
				if (m.getParent() != null)
					m.removeFromParent();
				g.add(m);
			}
		}
		return g;
	}

	public static VisualGroup createGroup(DocumentNode[] nodes) {
		return createGroup((Object[]) nodes);
	}

	public static VisualGroup createGroup(VisualMember[] members) {
		return createGroup((Object[]) members);
	}

	/**
	 * Makes a group of copies of the members, leaving the members where they are.
	 */
	public static VisualGroup group(VisualMember[] members) {
		VisualMember[] copies = new VisualMember[members.length];
		for (int i = 0; i < members.length; i++) {
			copies[i] = members[i].getParent() == null ? members[i] : (VisualMember) members[i].cloneNode();
		}
		return createGroup(copies);
	}

	/**
	 * Groups the nodes in the document as an undoable action.
	 *
	 * @param asButton whether the group becomes a button.
	 */
	public static void group(DocumentEditor docEditor, DocumentNode[] nodes, boolean asButton) {
		try {
			docEditor.getActionManager().perform(new GroupAction(docEditor, nodes, asButton));
		} catch (LockedException e) {
		}
	}

	//---------------------------------------------------------------------
	// Tree
	//---------------------------------------------------------------------

	public String getXMLObjectType() {
		return "group";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean canAcceptChild(DocumentNode n) {
		return n instanceof VisualMember;
	}

	public Object clone() {
		return new VisualGroup(this);
	}

	public DocumentNode cloneNode() {
		return (DocumentNode) clone();
	}

	public void assign(Object o) {
		assignMember((VisualGroup) o, true);
		clearCachedInfo(true, true);
	}

	public void insert(DocumentNode child, int index) {
		super.insert(child, index);
		clearCachedInfo(true, false);
	}

	public void remove(DocumentNode node) {
		super.remove(node);
		clearCachedInfo(true, false);
	}

	//---------------------------------------------------------------------
	// States
	//---------------------------------------------------------------------

	public boolean isButton() {
		return Boolean.TRUE.equals(getValue(BUTTON_KEY));
	}

	/** Whether the user may take this group apart; buttons are not ungroupable by default. */
	public boolean isUngroupable() {
		Boolean b = (Boolean) getValue(UNGROUPABLE_KEY);
		return b == null ? !isButton() : b.booleanValue();
	}

	public void setUngroupable(boolean b) {
		setValue(UNGROUPABLE_KEY, Boolean.valueOf(b));
	}

	/** The transform that was applied to the members as one. */
	public AffineTransform getAppliedTransform() {
		return getTransform();
	}

	/** Forgets the cached outline and, if asked, the cached renderings of the group. */
	public void clearCachedInfo(boolean outline, boolean image) {
		if (outline)
			cachedOutline = null;
		if (image)
			clearCachedImage();
	}

	public void clearCachedImage() {
		setDirty(true);
		VisualCanvas c = getCanvas();
		if (c != null)
			c.clearThumbnails();
	}

	public void recalculateOutline() {
		cachedOutline = null;
		getMemberOutline(true);
	}

	//---------------------------------------------------------------------
	// Geometry
	//---------------------------------------------------------------------

	public Rectangle2D getBounds(boolean includeTransform, boolean includeStroke) {
		Rectangle2D r = null;
		for (int i = 0; i < getChildCount(); i++) {
			Rectangle2D b = ((VisualMember) getChildAt(i)).getBounds(true, includeStroke);
			if (r == null)
				r = (Rectangle2D) b.clone();
			else
				r.add(b);
		}
		if (r == null)
			r = new Rectangle2D.Double();
		if (includeTransform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		return r;
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return getMemberOutline(includeStroke, null);
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		else
			dest.reset();
		if (includeStroke && cachedOutline != null) {
			dest.append(cachedOutline, false);
			return dest;
		}
		for (int i = 0; i < getChildCount(); i++) {
			dest.append(((VisualMember) getChildAt(i)).getOutline(includeStroke), false);
		}
		if (includeStroke)
			cachedOutline = (GeneralPath) dest.clone();
		return dest;
	}

	/** The members paint themselves; the group has nothing of its own to paint. */
	public void paintMember(Graphics2D g, boolean restoreCompositeAfterPaint) {
	}

	public void translateMember(double dx, double dy) {
		for (int i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			boolean wasLocked = m.isLocked();
			m.setLocked(false);
			m.translate(dx, dy);
			m.setLocked(wasLocked);
		}
		clearCachedInfo(true, true);
	}

	/** The members move their own fills. */
	protected void translateFill(double dx, double dy) {
	}

	public void transform(AffineTransform t) {
		super.transform(t);
		clearCachedInfo(true, false);
	}

	public void flipHorizontal(Rectangle2D r) {
		flip(r, new AffineTransform(-1, 0, 0, 1, 2 * r.getCenterX(), 0));
	}

	public void flipVertical(Rectangle2D r) {
		flip(r, new AffineTransform(1, 0, 0, -1, 0, 2 * r.getCenterY()));
	}

	private void flip(Rectangle2D r, AffineTransform t) {
		if (isLocked())
			return;
		transform(t);
	}

	//---------------------------------------------------------------------
	// Serialization
	//---------------------------------------------------------------------

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}
}
