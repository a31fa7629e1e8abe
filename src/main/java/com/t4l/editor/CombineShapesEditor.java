/*
 * Offers one menu item that converts the selection into combined shapes through a
 * CombineShapesAction, run by the selected document editor's action manager. acceptsObject and
 * shouldShow judge only the leading selection, while updatePanel checks every selected node to
 * decide whether the item is enabled. updateObjectMenu adds nothing to the object menu.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CombineShapesAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

public class CombineShapesEditor extends Editor {
	LocalizedMenuItem menuItem;
	/**
	 * The listener reads the selection when the item is chosen. A LockedException is caught and
	 * ignored, so nothing is reported to the user.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				CombineShapesAction action =
					new CombineShapesAction(
						docManager.getSelectedDocumentEditor(),
						selectionModel.getSelection());
				docManager
					.getSelectedDocumentEditor()
					.getActionManager()
					.perform(action);
			} catch (LockedException ex) {}
		}
	};

	DocumentManager docManager;
	SelectionModel selectionModel;

	public CombineShapesEditor(
		SelectionModel model,
		DocumentManager docManager) {
		super(model);
		this.docManager = docManager;
		this.selectionModel = model;
		menuItem = makeMenuItem(Strings.getDefaultStrings().get("CombineShapesEditor.Convert"), null,
			false, Strings.getDefaultStrings(), "CombineShapesEditor.Convert"
		);
		menuItem.addActionListener(actionListener);
	}

	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	/**
	 * A group passes only if every direct child is a VisualShape. An empty group also passes,
	 * because the loop never sets allshapes to false.
	 */
	public boolean acceptsObject(Object obj) {
		// We allow groups that are all shapes and shapes.
		if (obj instanceof VisualGroup) {
			VisualGroup vg = (VisualGroup) obj;
			DocumentNode c[] = vg.getChildArray();
			boolean allshapes = true;
			for (int i = 0; i < c.length; i++) {
				if (!(c[i] instanceof VisualShape)) {
					allshapes = false;
					break;
				}
			}
			return allshapes;
		}
		else if (obj instanceof VisualShape) {
			return true;
		}
		return false;
	}

	public JPanel getPanel() {
		return null;
	}

	/**
	 * Enables the item only when the selection is non-empty, no selected VisualComponent is
	 * locked, every group holds only shapes, and every other node is a VisualShape. Example: a
	 * shape plus a text box leaves allshapesSelected false, and a locked shape stops the scan with
	 * enable false.
	 */
	public void updatePanel() {
		Object[] obj = selectionModel.getSelection();
		// We allow groups that are all shapes
		int ctr = 0;
		boolean allshapes = false;
		boolean allshapesSelected = true;
		boolean enable = true;
		// An empty selection leaves nothing to convert, so the item is disabled.
		if (obj.length <= 0) {
			enable = false;
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (((VisualComponent) obj[i]).isLocked()) {
					enable = false;
					break;
				}
			}
			if (obj[i] instanceof VisualGroup) {
				VisualGroup vg = (VisualGroup) obj[i];
				DocumentNode c[] = vg.getChildArray();
				allshapes = true;
				for (int j = 0; j < c.length; j++) {
					if (!(c[j] instanceof VisualShape)) {
						allshapes = false;
						break;
					}
				}
				if (!allshapes) {
					enable = false;
					break;
				}
			}
			else if (!(obj[i] instanceof VisualShape)) {
				allshapesSelected = false;
			}
		}
		menuItem.setEnabled( (allshapesSelected && enable));
	}

	public void updateObjectMenu(JMenu objectMenu) {
	}

	public void updateEditorLocale(java.util.Locale l) {
		menuItem.updateLocale(l);
	}
}
