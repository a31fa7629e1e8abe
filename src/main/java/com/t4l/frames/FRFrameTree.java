/*
 * Shows the window's document as a tree of frames, frame groups and the objects on them, each with
 * an icon chosen by type, and lets the user rearrange them by drag and drop or act on them through
 * a popup menu. The constructor routes the standard cut, copy and paste keys through
 * ClipboardAction to the window's action listener, then installs the window's tree model through
 * reloadAnimation. After every expand or collapse, a listener recounts the open rows and the
 * closed rows that have children. A drop of nodes dragged inside the tree becomes a ReorderAction
 * run by the editor's action manager, while a drop from outside is decoded and inserted straight
 * into the model.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.action.LockedException;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.MimicMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.swing.VisualTree;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class FRFrameTree extends VisualTree 
{
	public static final Icon
		DEFAULT_TEXT_ICON = Tech4Learning.getIcon("frames/resources/fl_textobject.png");
	public static final Icon
		DEFAULT_SHAPE_ICON = Tech4Learning.getIcon("frames/resources/fl_shapeobject.png");
	
	public static final Icon
		DEFAULT_IMAGE_ICON = Tech4Learning.getIcon("frames/resources/fl_imageobject.png");
	
	public static final Icon
		DEFAULT_CANVAS_ICON = Tech4Learning.getIcon("frames/resources/fl_frame.png");
	
	public static final Icon
		DEFAULT_EMPTY_CANVAS_ICON = Tech4Learning.getIcon("frames/resources/fl_blankframe.png");
	
	    
	public static final Icon DEFAULT_GROUP_ICON =
		Tech4Learning.getIcon("frames/resources/fl_framegroup.png");
	
	public static final Icon DEFAULT_TRANSITION_GROUP_ICON =
		Tech4Learning.getIcon("frames/resources/fl_transitiongroup.png");

	/**
	 * These counts are set only by the expansion listener, so they describe the rows as of the
	 * last expand or collapse event and stay 0 before the first one.
	 */
	int collapsable = 0, expandable = 0;
	
	public int getCollapsableNodeCount(){
		return collapsable;
	}
	
	public int getExpandableNodeCount(){
		return expandable;
	}
	
	TreeExpansionListener treeExpansionListener = new TreeExpansionListener(){		
		public void treeCollapsed(TreeExpansionEvent e) {
			update();
		}
		
		public void treeExpanded(TreeExpansionEvent e) {
			update();			
		}
		
		private void update() {
			collapsable= 0;
			expandable = 0;
			// Walks every visible row: an expanded row counts as collapsable, and a collapsed row
			// counts as expandable only if its node has children, so leaves count toward neither.
			// For example, rows for an expanded frame, a collapsed frame holding two objects and
			// an empty frame give collapsable 1 and expandable 1.
			for(int row=0;row<FRFrameTree.this.getRowCount();row++)
				if(FRFrameTree.this.isExpanded(row))
					collapsable++;
				else if(FRFrameTree.this.isCollapsed(row) && ((TreeNode)(FRFrameTree.this.getPathForRow(row).getLastPathComponent())).getChildCount() > 0)
					expandable++;
		}		
	};

    FRWindow frWindow;
    public FRFrameTree(FRWindow frWindow){
    	super(frWindow.docEditor, frWindow.docEditor.getSelectionModel());
    	this.frWindow = frWindow;
		// Replaces the action map entries under Swing's TransferHandler cut, copy and paste names,
		// so those keystrokes reach the window's own actions rather than the default transfer
		// handling.
		getActionMap().put(TransferHandler.getCutAction().getValue(Action.NAME),
			new ClipboardAction(this, frWindow.actions.cut));
		getActionMap().put(TransferHandler.getCopyAction().getValue(Action.NAME),
			new ClipboardAction(this, frWindow.actions.copy));
		getActionMap().put(TransferHandler.getPasteAction().getValue(Action.NAME),
			new ClipboardAction(this, frWindow.actions.paste));
    	reloadAnimation();

		addTreeExpansionListener(treeExpansionListener);
    }

    
	/**
	 * Rejects every drop into a VisualGroup whatever is being dragged, and leaves all other
	 * parents to the superclass rule.
	 */
	protected boolean canAcceptChildren(SurveyableNode parent, MutableTreeNode[] possibleChildren) {
		if(parent instanceof VisualGroup)
			return false;
		return super.canAcceptChildren(parent, possibleChildren);
	}
	
	public void collapseNodes(){
		// getRowCount is read again on each pass because collapsing a row removes its descendants'
		// rows, so only the highest expanded rows still visible get collapsed directly.
		for (int row = 0; row < getRowCount(); ++row) {
    	    if (isExpanded(row)) {
    	    	collapseRow(row);
    	    }
    	}
	}
	
	public void expandNodes(){
		// Expanding a row inserts its children's rows right after it, and the loop then visits
		// them too, so one call opens nested levels all the way down.
		for (int row = 0; row < getRowCount(); ++row)
    	    if (!isExpanded(row)) 
    	    	expandRow(row);
	}
	
	// forwards clipboard key bindings to the window's action listener
	static class ClipboardAction extends AbstractAction {
		public ClipboardAction(FRFrameTree tree, AbstractAction action){
			this.tree = tree;
			this.action = action;
		}
		AbstractAction action;
		final FRFrameTree tree;
		public void actionPerformed(ActionEvent e) {
			// The forwarded event has the wrapped window action as its source and that action's
			// NAME as its command, or a null command when no name is set.
			Object name = action.getValue(Action.NAME);
			if(name != null)
				name = name.toString();
			tree.frWindow.actionListener.actionPerformed(
				new ActionEvent(action, 0,
				(String)name));
		}
	}
	/**
	 * Gives a placeholder label only for a text box whose text is cleared once editing begins, and
	 * returns null for every other object.
	 */
	public String getPreferredRenderedName(Object obj){
		if(obj instanceof VisualTextBox){
			VisualTextBox t = (VisualTextBox)obj;
			if(t.isDeleteTextWhenEditingBegins())
				return Strings.getDefaultStrings().getString("FrameListEmptyTextBoxName");
		}
		return null;
	}
	
/**
	empty if there are no dragging object.
*/
	public Object[] getDraggingObjects(){
		// Returns a new empty array rather than null, so callers can loop over the result without
		// a check.
		if(draggedNode == null)
			return new Object[0];
		return draggedNode;
	}
	
	public Icon getIcon(TreeNode t){
		// Only views that wrap a document node are supported, and the icon comes from the wrapped
		// node.
		if(t instanceof DocumentNode.TreeNodeView)
			return getIcon(((DocumentNode.TreeNodeView)t).getDocumentNode());
		else throw new IllegalArgumentException("Frames cannot get icon for generic TreeNode");
	}
	
	public Icon getIcon(DocumentNode n){
		// A scroll pane is shown by the icon of its first child, so a scrolling text box gets the
		// text icon.
		if(n instanceof VisualScrollPane)
			n = ((VisualScrollPane)n).getChildAt(0);
		if(n instanceof VisualTextBox)
			return DEFAULT_TEXT_ICON;
		if(n instanceof VisualShape)
			return DEFAULT_SHAPE_ICON;
		// Images and VisualGroups share the image icon, and any type not matched below gets null.
		if(n instanceof VisualImage || n instanceof VisualGroup)
			return DEFAULT_IMAGE_ICON;
		if(n instanceof VisualCanvas){
			VisualCanvas vc = (VisualCanvas)n;
			if(vc.getChildCount() > 0)
				return DEFAULT_CANVAS_ICON;
			else
				return DEFAULT_EMPTY_CANVAS_ICON;
		}
		if(n instanceof VisualCanvasGroup){
			VisualCanvasGroup vcg = (VisualCanvasGroup)n;
			Object obj = vcg.getValue("transition");
			// The transition icon appears only when the group's "transition" value, as a string,
			// is exactly "true".
			if(obj != null && obj.toString().equals("true"))
				return DEFAULT_TRANSITION_GROUP_ICON;
			else
				return DEFAULT_GROUP_ICON;
		}
		return null;
	}
	
 /**
	Sets the window's tree model as this tree's model, on the event dispatch thread.
*/
	public void reloadAnimation(){
		Runnable runnable = new Runnable(){
			public void run(){
				FRFrameTree.this.setModel(frWindow.treeModel);
			}
		};
		// invokeAndWait cannot be called from the event dispatch thread, so the model is set
		// directly there. Elsewhere the call blocks until the EDT has run it, and if invokeAndWait
		// throws, the model is set on the calling thread instead.
		if(SwingUtilities.isEventDispatchThread()){
			runnable.run();
		} else {
			try{
				SwingUtilities.invokeAndWait(runnable);
			}catch(Exception e){
				runnable.run();
			}
		}
	}
	

	private static final String[] types = {"all"};


	/**
	 * Handles drops whose data comes from a Transferable rather than from this tree's own dragged
	 * nodes.
	 */
	public void drop(DropTargetDropEvent e, TreePosition droppedPosition){
    	Transferable t = e.getTransferable();
    	try{
    		Object obj = ClipboardManager.decodeTransferable(t, types);
    		// A null result also lands in the catch below, because obj.getClass() throws a
    		// NullPointerException.
    		if(!(obj instanceof DocumentNode))
    			throw new RuntimeException("Unsupported object type: "+obj.getClass().getName());
    		DocumentNode n = (DocumentNode)obj;
    		if(! TreePosition.canAcceptChild(droppedPosition.parent, n, false)){
    			System.err.println("The parent node of type "+droppedPosition.parent.getClass().getName()+" rejected the file of type "+n.getClass().getName());
    			throw new RuntimeException(Strings.getDefaultStrings().getString("DragNotCompletedError"));
    		}
			droppedPosition.insertNode(n, (DefaultTreeModel)getModel(), true);
			e.dropComplete(true);
		} catch(RuntimeException e2){
			e.dropComplete(false);
		}
		repaint();
	}
	
	/**
	 * Removes every descendant of n from v, depth first. Vector.remove drops only the first equal
	 * element each time.
	 */
	private void collapse(Vector v, DocumentNode n){
		for(int i=0;i<n.getChildCount();i++){
			v.remove(n.getChildAt(i));
			collapse(v, n.getChildAt(i));
		}
	}

	public void drop(TreeNode[] draggedNodes, TreePosition droppedPosition){
		drop(DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(draggedNodes), droppedPosition);
	}
	
	/**
	 * Leaving out descendants means that dragging a frame together with one of its objects hands
	 * only the frame to the ReorderAction, so the object is not moved apart from its parent. If
	 * the editor is locked, the stack trace is printed and nothing moves.
	 */
	public void drop(DocumentNode[] draggedNodes, TreePosition droppedPosition){
		try {
		    		/**
					 Leave out nodes whose ancestors are also being dragged.
					 */
					Vector v = new Vector();
					for(int i=0;i<draggedNodes.length;i++){
						v.add(draggedNodes[i]);
					}
					for(int i=0;i<draggedNodes.length;i++){
						collapse(v, draggedNodes[i]);
					}
				draggedNodes = (DocumentNode[])v.toArray(new DocumentNode[v.size()]);
				ReorderAction action = new ReorderAction(frWindow.docEditor, draggedNodes,
					droppedPosition, this);
				frWindow.docEditor.getActionManager().perform(action);			
				repaint();
		} catch(LockedException e) {
			e.printStackTrace();
		}
	}
    
	public void showPopupMenu(MouseEvent e){
		showPopupMenu(e, true, true);
	}
    JPopupMenu menu = new JPopupMenu();
    	
    JMenuItem cutItem, copyItem, pasteItem, pasteMultipleItem, deleteItem, 
			duplicateItem, selectAllItem, groupItem, ungroupItem, renameItem,
			collapseItem, expandItem;
			
	/**
		Shows a popup menu mimicking items of the window's menus.
	*/
	public void showPopupMenu(MouseEvent e, boolean changeSelection, boolean showNodeControls){
		// The items are built once, on the first popup, and then reused. Rename is built from the
		// window's action rather than copied from a menu item, and its icon is removed.
		if(cutItem == null){// cache those menu items if not created
			cutItem = new MimicMenuItem(frWindow.cutItem, false);
			copyItem = new MimicMenuItem(frWindow.copyItem, false);
			pasteItem = new MimicMenuItem(frWindow.pasteItem, false);
			deleteItem = new MimicMenuItem(frWindow.deleteItem, false);
			duplicateItem = new MimicMenuItem(frWindow.duplicateItem, false);
			selectAllItem = new MimicMenuItem(frWindow.selectAllItem, false);
			groupItem = new MimicMenuItem(frWindow.groupItem, false);
			ungroupItem = new MimicMenuItem(frWindow.ungroupItem, false);
			renameItem = frWindow.actions.makeMenuItem(frWindow.actions.rename, false);
			renameItem.setIcon(null);
			collapseItem = new MimicMenuItem(frWindow.collapseItem, false);
			expandItem = new MimicMenuItem(frWindow.expandItem, false);
		}		
		
			// The menu is rebuilt on every call so that the collapse and expand controls can be
			// added or left out.
			menu.removeAll();
		menu.add(cutItem);
		menu.add(copyItem);
		menu.add(pasteItem);
		menu.add(deleteItem);
		menu.add(duplicateItem);
		menu.add(selectAllItem);
		
		menu.addSeparator();
		
		menu.add(groupItem);
		menu.add(ungroupItem);
		
		menu.addSeparator();
		
		menu.add(renameItem);
		if(showNodeControls){
			menu.addSeparator();
			menu.add(collapseItem);
			menu.add(expandItem);
		}
		
		     
		if(changeSelection){
			
			// A right-click on an unselected node makes it the only selection and refreshes the
			// window's menus first, while a click inside the current selection keeps a
			// multi-selection. If no path is found, the method returns without showing the menu.
			TreePath p = getClosestPathForLocation(e.getX(), e.getY());
			if(p == null) // nothing near the click
				return;
			DocumentNode clickedObj = ((DocumentNode.TreeNodeView)p.getLastPathComponent()).getDocumentNode();
			
			SelectionModel selectionModel = frWindow.getSelectionModel();
			if(! selectionModel.contains(clickedObj)){
				selectionModel.setSingleSelection(clickedObj);
				frWindow.updateMenus();
			}
		}
		// refresh the state of each mimicking item
		for(int i=0;i<menu.getComponentCount();i++){
			if(menu.getComponent(i) instanceof MimicMenuItem)
				((MimicMenuItem)menu.getComponent(i)).update();
		}
		
		// The event source must be a JComponent, or the cast fails.
		menu.show((JComponent)e.getSource(), e.getX(), e.getY());
	}
	
	public void setName(TreeNode obj, String newName){
		// Renames the underlying document node, and accepts only node views.
		if(obj instanceof DocumentNode.TreeNodeView)
			((DocumentNode.TreeNodeView)obj).getDocumentNode().setName(newName);
		else throw new IllegalArgumentException("FrameTree cannot accept generic TreeNode instance");
	}
}
