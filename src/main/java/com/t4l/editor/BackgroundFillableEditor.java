package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.SelectionModelDelegate;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Edits the background colour of the selected BackgroundFillable objects (text boxes in a scroll
 * pane count as the text box), and whether it is shown. Changes go through
 * SetBackgroundFillActions; the panel follows every such action, done or undone.
 */
public abstract class BackgroundFillableEditor extends Editor {

	protected DocumentManager docManager;

	/**
	 * Renewed on every mouse or key press, so the colour changes of one gesture merge into one
	 * undo step.
	 */
	Object eventKey;

	public MouseListener eventKeyMouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			eventKey = new Object();
		}
	};

	public KeyListener eventKeyKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			eventKey = new Object();
		}
	};

	/**
	 * Above zero while the panel is refreshed because an action changed the fills, so the
	 * controls that echo the new values do not start another action.
	 */
	int undoingEdit = 0;

	LocalizedCheckBoxMenuItem menuItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "backgroundLabel");

	Runnable refresh = new Runnable() {
		public void run() {
			undoingEdit++;
			try {
				updatePanel();
			} finally {
				undoingEdit--;
			}
		}
	};

	public BackgroundFillableEditor(SelectionModelDelegate selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof SetBackgroundFillAction)
					SwingUtilities.invokeLater(refresh);
			}
		});
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setFillOn(menuItem.isSelected());
			}
		});
	}

	public boolean isUndoingEdit() {
		return undoingEdit > 0;
	}

	/**
	 * Whether the background colour can be switched off; then the panel offers a check box.
	 */
	public abstract boolean isBackgroundFillOptional();

	public boolean isMenuItemVisible() {
		return true;
	}

	public boolean showFileFills() {
		return false;
	}

	/**
	 * Every leaf must be accepted, and there must be at least one.
	 */
	public boolean shouldShow() {
		DocumentNode[] obj = getSelectionModel().getLeafObjects();
		for (int i = 0; i < obj.length; i++) {
			if (!acceptsObject(obj[i]))
				return false;
		}
		return obj.length > 0;
	}

	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane) obj).getChildAt(0);
		return obj instanceof BackgroundFillable;
	}

	/**
	 * The leaves of the selection that are BackgroundFillable, a scroll pane standing for its
	 * content.
	 */
	public DocumentNode[] getBackgroundFillables() {
		DocumentNode[] leaves = getSelectionModel().getLeafObjects();
		int ctr = 0;
		DocumentNode[] found = new DocumentNode[leaves.length];
		for (int i = 0; i < leaves.length; i++) {
			DocumentNode n = leaves[i];
			if (n instanceof VisualScrollPane)
				n = ((VisualScrollPane) n).getChildAt(0);
			if (n instanceof BackgroundFillable)
				found[ctr++] = n;
		}
		DocumentNode[] result = new DocumentNode[ctr];
		System.arraycopy(found, 0, result, 0, ctr);
		return result;
	}

	/**
	 * The leading BackgroundFillable, or the first one of the selection, or null.
	 */
	public BackgroundFillable getLeadBackgroundFillable() {
		DocumentNode lead = getLeadingSelection();
		if (lead instanceof VisualScrollPane)
			lead = ((VisualScrollPane) lead).getChildAt(0);
		if (lead instanceof BackgroundFillable)
			return (BackgroundFillable) lead;
		DocumentNode[] f = getBackgroundFillables();
		return f.length > 0 ? (BackgroundFillable) f[0] : null;
	}

	/**
	 * White when nothing has a background colour.
	 */
	public Color getBackgroundFill() {
		BackgroundFillable b = getLeadBackgroundFillable();
		Color c = b == null ? null : b.getBackgroundFill();
		return c == null ? Color.white : c;
	}

	public boolean isBackgroundFillActive() {
		BackgroundFillable b = getLeadBackgroundFillable();
		return b != null && b.isBackgroundFillActive();
	}

	public void setBackgroundFill(Color c) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		DocumentNode[] selection = getBackgroundFillables();
		if (docEditor == null || selection.length == 0)
			return;
		try {
			docEditor.getActionManager().perform(new SetBackgroundFillAction(docEditor, selection, c, eventKey));
		} catch (LockedException e) {
			return;
		}
	}

	/**
	 * Returns true when the action was performed.
	 */
	public boolean setBackgroundFillActive(boolean b) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		DocumentNode[] selection = getBackgroundFillables();
		if (docEditor == null || selection.length == 0)
			return false;
		try {
			docEditor.getActionManager().perform(new SetBackgroundFillAction(docEditor, selection, b));
			return true;
		} catch (LockedException e) {
			return false;
		}
	}

	public void setFillOn(boolean b) {
		setBackgroundFillActive(b);
	}

	/**
	 * Adds the "show background" item when the fill can be switched off.
	 */
	public void updateObjectMenu(JMenu menu) {
		if (!isMenuItemVisible() || !isBackgroundFillOptional() || !shouldShow())
			return;
		menuItem.setSelected(isBackgroundFillActive());
		if (menu.getItemCount() > 0)
			menu.addSeparator();
		menu.add(menuItem);
	}

	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
		if (l != null)
			menuItem.updateLocale(l);
	}
}
