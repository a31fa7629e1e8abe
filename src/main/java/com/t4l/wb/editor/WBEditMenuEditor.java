/*
 * Supplies the contextual Cut, Copy, Paste, Delete, Duplicate and Select All items for the canvas
 * popup menu. The constructor builds the six items once from the frame's actions and hooks one
 * shared listener to all of them. Each time a popup is built, updateContextualMenu records the
 * clicked node, sets every item's enabled state from playback mode, lock state, canvas count and
 * table contents, then appends the items. The listener uses the node recorded by the last
 * updateContextualMenu call, so that call must come before any item fires.
 */
package com.t4l.wb.editor;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderActions;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * WBEditMenuEditor provides the contextual
 * Cut, Copy, Paste, Delete, Duplicate, and Select All
 * menu items in the WebBlender application
 */
public class WBEditMenuEditor extends Editor {
	WebBlenderFrame frame;
	WebBlenderActions actions;
	/**
	 * Starts empty and is replaced on each updateContextualMenu call; it stays empty when the
	 * clicked node is a canvas.
	 */
	DocumentNode [] contextualArray = new DocumentNode[0];
	JMenuItem cutItem,copyItem,pasteItem,deleteItem,duplicateItem
		,selectAllItem;
	/**
	 * Whichever of the six items fires, this passes the nodes recorded at popup time to the
	 * inherited select with false.
	 */
	ActionListener actionListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			select(contextualArray,false);
		}
	};
	
	public WBEditMenuEditor(WebBlenderFrame frame){
		super(frame.getSelectionModel());
		this.frame = frame;
		actions = frame.getActions();
		cutItem = actions.makeContextualMenuItem(actions.cut, false);
		copyItem = actions.makeContextualMenuItem(actions.copy, false);
		pasteItem = actions.makeContextualMenuItem(actions.paste, false);
		deleteItem = actions.makeContextualMenuItem(actions.delete, false);
		duplicateItem = actions.makeContextualMenuItem(actions.duplicate, false);
		selectAllItem = actions.makeContextualMenuItem(actions.selectAll, false);
		
		cutItem.addActionListener(actionListener);
		copyItem.addActionListener(actionListener);
		pasteItem.addActionListener(actionListener);
		deleteItem.addActionListener(actionListener);
		duplicateItem.addActionListener(actionListener);
		selectAllItem.addActionListener(actionListener);
		
	}
	/**
	 * @return true if we should show ourselves 
	 */
	 public boolean shouldShow(){
	 	// An empty selection falls through the loop and returns false, so the items appear only
	 	// for a non-empty selection made up wholly of canvases and members.
	 	Object [] obj = getSelectionModel().getSelection();
	 	for(int i = 0; i < obj.length; i++){
	 		if(!acceptsObject(obj[i])){
	 			return false;
	 		}
	 	}
	 	if(obj.length > 0){
	 		return true;
	 	}
	 	return false;
	 }
	 
	 /**
	  * @return true if obj is a VisualCanvas or a VisualMember
	  */
	 public boolean acceptsObject(Object obj){
	 	if(obj instanceof VisualCanvas){
	 		return true;
	 	}
	 	if(obj instanceof VisualMember){
	 		return true;
	 	}
	 	return false;
	 }
	 
	 /**
	  * @return null, since we have no panel
	  */
	 public JPanel getPanel(){
	 	return null;
	 }
	 
	 /** 
	  * no panel to update
	  */
	 public void updatePanel(){
	 
	 }
	 
	 public void updateContextualMenu(JPopupMenu menu,
			 				DocumentNode clickedObject,
			 				Point2D p){
		 if(clickedObject instanceof VisualCanvas){
			 contextualArray = new DocumentNode[0];
		 } else {
			 contextualArray = new DocumentNode[]{clickedObject};
		 }
		 // Nodes that are not VisualComponents, a canvas included, count as locked, so Cut and
		 // Delete start disabled for them.
		 boolean isLocked = true;
		 if(clickedObject instanceof VisualComponent){
			 isLocked = ((VisualComponent)clickedObject).isLocked();
		 }
		 boolean playbackMode = frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.PLAYBACK_MODE;
		 if(!playbackMode){
			 deleteItem.setEnabled(!isLocked);
			 cutItem.setEnabled(!isLocked);
			 
			 boolean moreThanOneCanvas = false;
			 moreThanOneCanvas = (frame.getGroup().getCanvasCount() > 1);
			 // When the leading selection is a canvas, Cut and Delete depend only on the canvas
			 // count and override the lock result: with 2 canvases both are enabled, with 1 both
			 // are disabled.
			 boolean canvasIsSelected = getSelectionModel().getLeadingSelection()
			 				instanceof VisualCanvas;
			 if(canvasIsSelected){
				 cutItem.setEnabled(moreThanOneCanvas);
				 deleteItem.setEnabled(moreThanOneCanvas);
			 }
			 boolean containsTableCell = false;
			 // One leaf inside a VisualTable is enough to disable Duplicate; the cast expects
			 // every leaf object to be a DocumentNode.
			 Object [] objs = getSelectionModel().getLeafObjects();
			 for(int i = 0; i < objs.length; i += 1){
				 DocumentNode v = (DocumentNode)objs[i];
				 if(v.isDescendantOf(VisualTable.class)){
					 containsTableCell = true;
					 break;
				 }
			 }
			 duplicateItem.setEnabled(!containsTableCell);
			 pasteItem.setEnabled(true);
			 copyItem.setEnabled(true);
			 selectAllItem.setEnabled(true);
		 } else {
			// In playback mode every item is disabled, whatever the selection.
			cutItem.setEnabled(false);
			copyItem.setEnabled(false);
			pasteItem.setEnabled(false);
			deleteItem.setEnabled(false);
			duplicateItem.setEnabled(false);
			selectAllItem.setEnabled(false);
		 }
		 
		 // A separator is added only when the menu already holds entries, so an empty menu never
		 // begins with one.
		 if(menu.getComponentCount() > 0){
			 menu.addSeparator();
		 }
		 menu.add(cutItem);
		 menu.add(copyItem);
		 menu.add(pasteItem);
		 menu.add(deleteItem);
		 menu.add(duplicateItem);
		 menu.add(selectAllItem);
	 }
	 
	 /**
	  * @param l - the new active Locale
	  * update all of our strings for the current Locale
	  */
	 public void updateEditorLocale(Locale l){
	 	((LocalizedMenuItem)cutItem).updateLocale(l);
	 	((LocalizedMenuItem)copyItem).updateLocale(l);
	 	((LocalizedMenuItem)pasteItem).updateLocale(l);
	 	((LocalizedMenuItem)deleteItem).updateLocale(l);
	 	((LocalizedMenuItem)duplicateItem).updateLocale(l);
	 	((LocalizedMenuItem)selectAllItem).updateLocale(l);
	 }
}
