package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.action.SetValueAction;

import java.awt.Color;
import java.awt.Paint;
import java.util.Vector;

/**
 * Edits the hyperlink of the selection. A member of a button links through its button; a scroll
 * pane links through the text box it holds. A text box keeps its link in its text (on the
 * selected text, or on all of it), with a colour and underline; other components keep it as
 * their link value, a canvas as its ID.
 */
public abstract class LinkEditor extends Editor {

	/**
	 * getLink returns this when the targets hold different links.
	 */
	public static final String MULTIPLE_LINKS = "mulitple.links";

	protected DocumentManager docManager;

	public LinkEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
	}

	public DocumentEditor getDocumentEditor() {
		return docManager.getSelectedDocumentEditor();
	}

	/**
	 * The components whose link is edited, without repeats.
	 */
	public VisualComponent[] getLinkTargets() {
		DocumentNode[] sel = getSelectionModel().getSelection();
		Vector v = new Vector();
		for (int i = 0; i < sel.length; i++) {
			DocumentNode n = sel[i];
			for (DocumentNode p = n.getParent(); p != null; p = p.getParent()) {
				if (p instanceof VisualGroup && ((VisualGroup) p).isButton())
					n = p;
			}
			if (n instanceof VisualScrollPane)
				n = ((VisualScrollPane) n).getChildAt(0);
			if (n instanceof VisualComponent && !v.contains(n))
				v.add(n);
		}
		return (VisualComponent[]) v.toArray(new VisualComponent[v.size()]);
	}

	/**
	 * The link the targets share, null when they have none, or MULTIPLE_LINKS when they differ.
	 */
	public Object getLink() {
		VisualComponent[] t = getLinkTargets();
		if (t.length == 0)
			return null;
		Object link = t[0].getLink();
		for (int i = 1; i < t.length; i++) {
			Object other = t[i].getLink();
			if (link == null ? other != null : !link.equals(other))
				return MULTIPLE_LINKS;
		}
		return link;
	}

	/**
	 * The link colour of the first linked text box, or blue.
	 */
	public Paint getLinkColor() {
		VisualComponent[] t = getLinkTargets();
		for (int i = 0; i < t.length; i++) {
			if (t[i] instanceof VisualTextBox && ((VisualTextBox) t[i]).getLinkColor() != null)
				return ((VisualTextBox) t[i]).getLinkColor();
		}
		return Color.blue;
	}

	/**
	 * Linked text is underlined unless told otherwise.
	 */
	public Boolean getDefaultUnderline() {
		return Boolean.TRUE;
	}

	public boolean setLink(Object newLink, Object eventKey) {
		return setLink(newLink, eventKey, null, null);
	}

	/**
	 * Sets the link of every target as one undoable step; null or "" removes it. The colour and
	 * underline apply to text boxes, null keeping theirs. Returns false when there is nothing to
	 * change or the targets are locked.
	 */
	public boolean setLink(Object newLink, Object eventKey, Paint linkColor, Boolean underline) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualComponent[] t = getLinkTargets();
		if (docEditor == null || t.length == 0)
			return false;
		if ("".equals(newLink))
			newLink = null;
		Object value = newLink instanceof DocumentNode ? (Object) new Long(((DocumentNode) newLink).getID()) : newLink;
		Vector boxes = new Vector();
		Vector others = new Vector();
		for (int i = 0; i < t.length; i++) {
			if (t[i] instanceof VisualTextBox)
				boxes.add(t[i]);
			else
				others.add(t[i]);
		}
		try {
			Vector actions = new Vector();
			if (others.size() > 0)
				actions.add(new SetValueAction(docEditor, others.toArray(), VisualComponent.LINK_KEY, value, eventKey));
			if (boxes.size() > 0) {
				// The action takes its "before" copies now and its "after" copies when it first
				// runs, so the text boxes are changed in between.
				DocumentNode[] nodes = (DocumentNode[]) boxes.toArray(new DocumentNode[boxes.size()]);
				actions.add(new ChangeObjectsAction(docEditor, nodes));
				for (int i = 0; i < nodes.length; i++)
					((VisualTextBox) nodes[i]).setLink(value, linkColor, underline, true);
			}
			Action action = actions.size() == 1 ? (Action) actions.get(0) : new CombinedAction(actions);
			docEditor.getActionManager().perform(action);
			// The panels show the link, and changing a value leaves the selection as it was.
			updatePanel();
			return true;
		} catch (LockedException e) {
			return false;
		}
	}
}
