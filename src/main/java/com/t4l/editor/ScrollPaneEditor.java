/*
 * Selected scroll panes that pass acceptsObject are gathered by getScrollPanes;
 * setVerticalScrollBarVisible wraps them in a ScrollBarAction and performs it through the selected
 * document editor's action manager. The action records each pane's own setting when it first runs,
 * so undo restores mixed settings pane by pane.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;

/**
 * Shows or hides the vertical scroll bar of the selected scroll panes that can have one.
 */
public abstract class ScrollPaneEditor extends Editor {

	protected DocumentManager docManager;

	public ScrollPaneEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
	}

	public boolean shouldShow() {
		return acceptsObject(getLeadingSelection());
	}

	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualScrollPane && ((VisualScrollPane) obj).isVerticalScrollBarCapable();
	}

	/**
	 * The selected scroll panes that can show a vertical scroll bar.
	 */
	public VisualScrollPane[] getScrollPanes() {
		DocumentNode[] sel = getSelectionModel().getSelection();
		// Counts first and then fills, so the array is exactly as long as the matches; both passes
		// must get the same answer from acceptsObject.
		int ctr = 0;
		for (int i = 0; i < sel.length; i++)
			if (acceptsObject(sel[i]))
				ctr++;
		VisualScrollPane[] panes = new VisualScrollPane[ctr];
		ctr = 0;
		for (int i = 0; i < sel.length; i++)
			if (acceptsObject(sel[i]))
				panes[ctr++] = (VisualScrollPane) sel[i];
		return panes;
	}

	public boolean isVerticalScrollBarVisible() {
		DocumentNode lead = getLeadingSelection();
		// A leading pane is read even if it cannot show the bar; otherwise the first capable pane
		// decides, and false with none.
		if (lead instanceof VisualScrollPane)
			return ((VisualScrollPane) lead).isVerticalScrollBarVisible();
		VisualScrollPane[] panes = getScrollPanes();
		return panes.length > 0 && panes[0].isVerticalScrollBarVisible();
	}

	public void setVerticalScrollBarVisible(boolean b) throws LockedException {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		VisualScrollPane[] panes = getScrollPanes();
		// Does nothing without an editor or a pane; a LockedException from building or performing
		// the action reaches the caller.
		if (docEditor == null || panes.length == 0)
			return;
		docEditor.getActionManager().perform(new ScrollBarAction(docEditor, panes, b));
	}

	/**
	 * Sets the vertical scroll bar of scroll panes; undo puts back each pane's own setting.
	 */
	static class ScrollBarAction extends Action {
		private static final long serialVersionUID = 1L;
		boolean visible;
		boolean[] before;

		ScrollBarAction(DocumentEditor docEditor, VisualScrollPane[] panes, boolean visible) throws LockedException {
			super(docEditor, panes);
			this.visible = visible;
		}

		protected boolean concatenateAfter(Action earlierAction) {
			return false;
		}

		protected void doWork() {
			DocumentNode[] obj = getChangedObjects();
			// Filled only on the first run, in the order of getChangedObjects, so a later run
			// keeps the settings from before the first change.
			if (before == null) {
				before = new boolean[obj.length];
				for (int i = 0; i < obj.length; i++)
					before[i] = ((VisualScrollPane) obj[i]).isVerticalScrollBarVisible();
			}
			for (int i = 0; i < obj.length; i++)
				((VisualScrollPane) obj[i]).setVerticalScrollBarVisible(visible);
		}

		/**
		 * Relies on doWork having run first and on getChangedObjects keeping its order, since
		 * before is matched by index.
		 */
		protected void undoWork() {
			DocumentNode[] obj = getChangedObjects();
			for (int i = 0; i < obj.length; i++)
				((VisualScrollPane) obj[i]).setVerticalScrollBarVisible(before[i]);
		}
	}
}
