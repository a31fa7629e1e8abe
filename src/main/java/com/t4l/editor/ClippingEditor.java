/*
 * Provides Clip and Unclip object-menu items that clip a selected member by a selected shape or
 * remove that clipping, and keeps both items' enabled state in step with the selection. The two
 * items share one listener that routes by event source to clip() or unclip(). Each of those builds
 * a SetClipAction and runs it through the selected document editor's action manager. updatePanel()
 * decides whether each item is enabled, so it has to run after the selection changes.
 * updateObjectMenu() adds both items to the object menu.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.SetClipAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class ClippingEditor extends Editor {
	/**
	 * Both items are built once per instance from the default string table. The key is passed next
	 * to the label, and updateEditorLocale later relabels the items through updateLocale.
	 */
	LocalizedMenuItem clipItem = makeMenuItem(Strings.getDefaultStrings().get("ClippingEditor.Clip"),null, Strings.getDefaultStrings(), "ClippingEditor.Clip");
	LocalizedMenuItem unclipItem = makeMenuItem(Strings.getDefaultStrings().get("ClippingEditor.Unclip"),null, Strings.getDefaultStrings(), "ClippingEditor.Unclip");

	SelectionModel model;
	DocumentManager docManager;

	public ClippingEditor(SelectionModel model, DocumentManager docManager) {
		super(model);
		this.model = model;
		this.docManager = docManager;
	    // Routing by identity with == works because each item is a distinct object held in a
	    // field; events from any other source are ignored.
	    ActionListener menuListener = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	Object src = e.getSource();
		        if (src == clipItem)
		        	clip();
		        else if (src == unclipItem)
		        	unclip();
		    }
		};
		clipItem.addActionListener(menuListener);
		unclipItem.addActionListener(menuListener);
	}

	/**
	 * Needs exactly two selected nodes in canvas order. sorted[0] is the member to clip and
	 * sorted[1] must be a VisualShape, which serves as the clip.
	 */
	public void clip() {
		DocumentNode[] selection = model.getSelection();

		VisualCanvas canvas = getCanvas(selection);
		// If the selection holds no VisualComponent there is no canvas, so an empty array is used
		// and the length check below shows the error dialog instead of dereferencing null.
		DocumentNode[] sorted = canvas == null ? new DocumentNode[0] : canvas.sortChildren(selection);

		// Example: three selected shapes give length 3 and one shape gives length 1; both show the
		// one-object-and-shape message.
		if (sorted.length != 2) {
			JFrame frame = docManager.getRootFrame();
			MessageDialog.showErrorDialog(
				frame,
				Strings.getDefaultStrings().getString("ClippingEditor.OneObjectAndShapeToMakeClipping"));
		} else if (!(sorted[1] instanceof VisualShape)) {
			JFrame frame = docManager.getRootFrame();
			MessageDialog.showErrorDialog(
				frame,
				Strings.getDefaultStrings().getString("ClippingEditor.TopmostSelectedToMakeClipping"));
	    } else {
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			try {
				SetClipAction action =
					new SetClipAction(docEditor, (VisualMember) sorted[0], (VisualShape) sorted[1]);
				// A LockedException from perform is only printed to the stack trace; no dialog is
				// shown.
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the canvas of the first VisualComponent in array order, skipping other items.
	 * Returns null when none is found, including for an empty array.
	 */
	public static VisualCanvas getCanvas(Object[] objects) {
		for (int i = 0; i < objects.length; i++) {
			Object item = objects[i];
			if (item instanceof com.t4l.visual.VisualComponent)
				return ((com.t4l.visual.VisualComponent) item).getCanvas();
		}
		return null;
	}

	/**
	 * Works on the whole selection of the selected document editor rather than this editor's own
	 * model, passing true to the selection-based SetClipAction constructor.
	 */
	public void unclip() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			SetClipAction action =
				new SetClipAction(docEditor, docEditor.getSelectionModel().getSelection(), true);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj) {
		return (obj instanceof VisualMember);
	}

	public JPanel getPanel() {
		return null;
	}

	/**
	 * Looks only at the leading selection, unlike the static overload that scans a whole array.
	 * Returns null when the lead is not a VisualComponent.
	 */
	private VisualCanvas getCanvas() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof com.t4l.visual.VisualComponent) {
			com.t4l.visual.VisualComponent c = (com.t4l.visual.VisualComponent) obj;
			return c.getCanvas();
		}
		return null;
	}

	/**
	 * Clip is enabled only for exactly two nodes in canvas order, where the second is an unlocked
	 * VisualShape and the first is an unlocked VisualMember that has no clipping yet.
	 */
	public void updatePanel() {
		DocumentNode[] selection = selectionModel.getSelection();
		VisualCanvas vc = getCanvas();
		// With no canvas under the lead, the method returns before setting either item, so both
		// keep their previous enabled state.
		if (vc == null) {
			return;
		}
		selection = vc.sortChildren(selection);
		boolean canClip = false;
		if (selection.length == 2) {
			VisualCanvas canvas = getCanvas(selection);
			if (canvas != null) {
				DocumentNode[] sorted = canvas.sortChildren(selection);
				canClip = true;
				if (!(selection[1] instanceof VisualShape)) {
					canClip = false;
				} else
					canClip = !((VisualShape) selection[1]).isLocked();
				if (!(selection[0] instanceof VisualMember)) {
					canClip = false;
				} else if (((VisualMember) selection[0]).getClipping() != null) {
					canClip = false;
				} else
					canClip = canClip && !((VisualMember) selection[0]).isLocked();
			}
		}
		clipItem.setEnabled(canClip);

		boolean canUnclip = false;
		// Each clipped member overwrites canUnclip, so the last clipped member in sorted order
		// decides. For example, a clipped unlocked member followed by a clipped locked one gives
		// false.
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualMember) {
				if (((VisualMember) selection[i]).getClipping() != null)
					canUnclip = !((VisualMember) selection[i]).isLocked();
			}
		}
		unclipItem.setEnabled(canUnclip);
	}

	/**
	 * A separator is added only when earlier editors have already put items in the menu, so an
	 * empty menu never starts with one.
	 */
	public void updateObjectMenu(JMenu menu) {
		if (menu.getItemCount() > 0)
			menu.addSeparator();
		menu.add(clipItem);
		menu.add(unclipItem);
	}

	public void updateEditorLocale(java.util.Locale l) {
		clipItem.updateLocale(l);
		unclipItem.updateLocale(l);
	}
}
