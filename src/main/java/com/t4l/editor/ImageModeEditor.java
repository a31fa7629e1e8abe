package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransparencyAction;

/**
 * Edits how members look in each mouse mode (normal, rollover, pressed): their filters and
 * transparency. A member of a button is edited through its button.
 */
public abstract class ImageModeEditor extends Editor {

	protected DocumentManager docManager;

	/**
	 * Whether the program offers this editor's items in its menus.
	 */
	protected final boolean includeMenuItems;

	/**
	 * Transparency changes of one mode that follow each other closely share this key, so a drag
	 * of the slider is undone in one step.
	 */
	Object transparencyKey;
	int transparencyMode = -1;
	long lastTransparencyChange;

	public ImageModeEditor(SelectionModel selectionModel, DocumentManager docManager, boolean includeMenuItems) {
		super(selectionModel);
		this.docManager = docManager;
		this.includeMenuItems = includeMenuItems;
	}

	/**
	 * The button that holds the member, or the member itself.
	 */
	public VisualMember getButtonGroup(VisualMember m) {
		VisualMember result = m;
		for (DocumentNode n = m; n != null; n = n.getParent()) {
			if (n instanceof VisualGroup && ((VisualGroup) n).isButton())
				result = (VisualMember) n;
		}
		return result;
	}

	/**
	 * The members among the leaves of the selection.
	 */
	protected VisualMember[] getMembers() {
		DocumentNode[] leaves = getSelectionModel().getLeafObjects();
		int ctr = 0;
		for (int i = 0; i < leaves.length; i++)
			if (leaves[i] instanceof VisualMember)
				ctr++;
		VisualMember[] m = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < leaves.length; i++)
			if (leaves[i] instanceof VisualMember)
				m[ctr++] = (VisualMember) leaves[i];
		return m;
	}

	/**
	 * The alpha that the leading member (its button, if any) has in the mode; 1 without one.
	 */
	public float getTransparency(int mode) {
		DocumentNode lead = getLeadingSelection();
		if (!(lead instanceof VisualMember))
			return 1;
		VisualMember m = getButtonGroup((VisualMember) lead);
		int oldMode = m.getMode();
		m.setMode(mode);
		float alpha = m.getAlpha();
		m.setMode(oldMode);
		return alpha;
	}

	/**
	 * Sets the alpha of the members in the mode.
	 */
	public boolean setTransparency(float alpha, int mode) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		VisualMember[] members = getMembers();
		if (docEditor == null || members.length == 0)
			return false;
		long now = System.currentTimeMillis();
		if (transparencyKey == null || mode != transparencyMode || now - lastTransparencyChange > 1000)
			transparencyKey = new Object();
		transparencyMode = mode;
		lastTransparencyChange = now;
		try {
			docEditor.getActionManager().perform(new SetTransparencyAction(docEditor, members, alpha, mode, transparencyKey));
			return true;
		} catch (LockedException e) {
			return false;
		}
	}

	public boolean shouldShow() {
		return acceptsObject(getLeadingSelection());
	}

	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualMember && !(obj instanceof VisualCanvas);
	}
}
