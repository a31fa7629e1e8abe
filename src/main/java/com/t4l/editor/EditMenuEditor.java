/*
 * Supplies cut, copy, paste, delete, duplicate and select-all items for the contextual menu, each
 * built from an optional action passed to the constructor. When the popup is built,
 * updateContextualMenu records the clicked node and sets each item's enabled state from playback
 * mode, lock state, canvas count and table membership. It then appends the items. Choosing any
 * item also calls select with the recorded node.
 */
package com.t4l.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class EditMenuEditor extends Editor {
	ApplicationFrame frame;
	/**
	 * Holds the node the contextual menu was last opened on, or is empty when a canvas was
	 * clicked; clearSelectedObjects resets it.
	 */
	DocumentNode[] contextualArray = new DocumentNode[0];
	public JMenuItem cutItem;
	public JMenuItem copyItem;
	public JMenuItem pasteItem;
	public  JMenuItem deleteItem;
	public JMenuItem duplicateItem;
	public JMenuItem selectAllItem;
	/**
	 * Shared by every item; passes the recorded nodes to select with false.
	 */
	ActionListener actionListener = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	    	select(contextualArray, false);
	    }
	};
	public EditMenuEditor(ApplicationFrame frame, AbstractAction cutAction, AbstractAction copyAction, 
		AbstractAction pasteAction, AbstractAction duplicateAction, AbstractAction deleteAction, AbstractAction selectAllAction) {
		super(frame.getSelectionModel());
		this.frame = frame;
		// Any action may be null; its item then stays null, and every later use checks for that.
		if (cutAction!=null)
			cutItem = ActionList.makeContextualMenuItem( cutAction, false, Strings.getDefaultStrings(), "" );
		if (copyAction!=null)
		 	copyItem =  ActionList.makeContextualMenuItem( copyAction, false, Strings.getDefaultStrings(), "" );
		if (pasteAction!=null)
		 	pasteItem = ActionList.makeContextualMenuItem( pasteAction, false, Strings.getDefaultStrings(), "" );
		if (deleteAction!=null)
		 	deleteItem =  ActionList.makeContextualMenuItem(deleteAction, false, Strings.getDefaultStrings(), "" );
		if (duplicateAction!=null)
		 	duplicateItem =  ActionList.makeContextualMenuItem(duplicateAction, false, Strings.getDefaultStrings(), "" );
		if (selectAllAction!=null)
		 	selectAllItem =  ActionList.makeContextualMenuItem(selectAllAction, false, Strings.getDefaultStrings(), "" );
		if (cutItem!=null)
			cutItem.addActionListener(actionListener);
		if (copyItem!=null)
			copyItem.addActionListener(actionListener);
		if (pasteItem!=null)
			pasteItem.addActionListener(actionListener);
		if (deleteItem!=null)
			deleteItem.addActionListener(actionListener);
		if (duplicateItem!=null)
			duplicateItem.addActionListener(actionListener);
		if (selectAllItem!=null)
			selectAllItem.addActionListener(actionListener);
	}
	
	/**
	 * True only for a non-empty selection made up entirely of canvases and members.
	 */
	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();
		for (int i=0; i<obj.length; i++)
			if (!acceptsObject(obj[i]))
				return false;
		if (obj.length>0)
			return true;
		return false;
	}
	
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualCanvas)
			return true;
		else if (obj instanceof VisualMember)
			return true;
		return false;
	}
	
	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {}

	/**
	 * Walks up from the displayed canvas to the root VisualCanvasGroup and reports whether that
	 * root holds more than one canvas. A canvas with no parent, or no canvas panel at all, gives
	 * false. The casts expect every ancestor to be a VisualCanvasGroup.
	 */
	private boolean hasMultipleCanvases() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp==null)
			return false;
		VisualCanvas vc = vcp.getCanvas();
		if (vc.getParent()!=null) {
			VisualCanvasGroup group = (VisualCanvasGroup)vc.getParent();
			while(group.getParent()!=null)
				group = (VisualCanvasGroup)group.getParent();
			if (group.getCanvasCount()>1)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	public void clearSelectedObjects() {
		contextualArray = new DocumentNode[0];
	}
	
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		// Clicking a canvas records nothing, so select later receives an empty array.
		if (clickedObject instanceof VisualCanvas)
			contextualArray = new DocumentNode[0];
		else
			contextualArray = new DocumentNode[]{clickedObject};

		// Anything that is not a VisualComponent, including null, is treated as locked, which
		// disables delete and cut.
		boolean isLocked = true;
		if(clickedObject instanceof VisualComponent) {
			isLocked = ((VisualComponent)clickedObject).isLocked();
		}
		boolean playbackMode = frame.getVisualCanvasPanel().getMode()==VisualCanvasPanel.PLAYBACK_MODE;
		if (!playbackMode) {
			if (deleteItem!=null) deleteItem.setEnabled(!isLocked);
			if (cutItem!=null) cutItem.setEnabled(!isLocked);
			boolean moreThanOneCanvas = hasMultipleCanvases();
			boolean canvasIsSelected = (getSelectionModel().getLeadingSelection() instanceof VisualCanvas);
			// When a canvas is the leading selection, cut and delete depend only on another canvas
			// existing and override the lock result above. For example, a lone canvas cannot be
			// cut or deleted.
			if (canvasIsSelected) {
				if (cutItem!=null) cutItem.setEnabled(moreThanOneCanvas);
				if (deleteItem!=null) deleteItem.setEnabled(moreThanOneCanvas);
			}

			// Duplicate is disabled if any leaf object of the selection lies inside a VisualTable.
			// The cast expects every leaf object to be a DocumentNode.
			boolean containsTableCell = false;
			Object objs[] = getSelectionModel().getLeafObjects();
			for(int i=0; i<objs.length; i++) {
				DocumentNode node = (DocumentNode)objs[i];
				if (node.isDescendantOf(com.t4l.visual.VisualTable.class)) {
					containsTableCell = true;
					break;
				}
			}
			if (duplicateItem!=null) duplicateItem.setEnabled(!containsTableCell);
			if (pasteItem!=null) pasteItem.setEnabled(true);
			if (copyItem!=null) copyItem.setEnabled(true);
			if (selectAllItem!=null) selectAllItem.setEnabled(true);
		}
		else {
			if (cutItem!=null) cutItem.setEnabled(false);
			if (copyItem!=null) copyItem.setEnabled(false);
			if (pasteItem!=null) pasteItem.setEnabled(false);
			if (deleteItem!=null) deleteItem.setEnabled(false);
			if (duplicateItem!=null) duplicateItem.setEnabled(false);
			if (selectAllItem!=null) selectAllItem.setEnabled(false);
		}
		// A separator is added only when other editors have already put components into the popup.
		if (menu.getComponentCount()>0)
			menu.addSeparator();
		if (cutItem!=null) menu.add(cutItem);
		if (copyItem!=null) menu.add(copyItem);
		if (pasteItem!=null) menu.add(pasteItem);
		if (deleteItem!=null) menu.add(deleteItem);
		if (duplicateItem!=null) menu.add(duplicateItem);
		if (selectAllItem!=null) menu.add(selectAllItem);
	}

	public void updateEditorLocale(java.util.Locale l) {
		// The casts expect ActionList.makeContextualMenuItem to have returned LocalizedMenuItem
		// instances.
		if (cutItem!=null) ((LocalizedMenuItem)cutItem).updateLocale(l);
		if (copyItem!=null) ((LocalizedMenuItem)copyItem).updateLocale(l);
		if (pasteItem!=null) ((LocalizedMenuItem)pasteItem).updateLocale(l);
		if (deleteItem!=null) ((LocalizedMenuItem)deleteItem).updateLocale(l);
		if (duplicateItem!=null) ((LocalizedMenuItem)duplicateItem).updateLocale(l);
		if (selectAllItem!=null) ((LocalizedMenuItem)selectAllItem).updateLocale(l);
	}
}
