package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * WBFlattenEditor is an editor for VisualMember selections that
 * provides the controls for all of the flattening options.
 */
public class WBFlattenEditor extends Editor {
	ApplicationFrame f;
	JMenuItem menuItem = new JMenuItem("Optimize For Web...");
	ActionListener actionListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			showOptions();
		}
	};
	OptimizeDialog dialog;
	
	public WBFlattenEditor(ApplicationFrame f){
		super(f.getSelectionModel());
		this.f = f;
		menuItem.addActionListener(actionListener);
	}
	
	/**
	 * @return true if the selection is not empty and all selected
	 * 		   objects are VisualMembers
	 */
	public boolean shouldShow(){
		Object [] s = f.getSelectionModel().getSelection();
		for(int i = 0; i < s.length; i++){
			if(!acceptsObject(s[i])){
				return false;
			}
		}
		// An empty selection hides the editor.
		if(s.length > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if obj is a VisualMember, which should
	 * be accompanied by the "Optimize For Web..." menu item
	 */
	public boolean acceptsObject(Object obj){
		if(obj instanceof VisualMember){
			return true;
		}
		return false;
	}
	
	/**
	 * no panel for this editor, null is always returned
	 */
	public JPanel getPanel(){
		return null;
	}
	
	/**
	 * no panel, so there is no panel to update
	 */
	public void updatePanel(){
	}
	
	/**
	 * Add our "Optimize For Web..." menu item to the "Object" menu
	 */
	public void updateObjectMenu(JMenu objectMenu){
		// A separator is added only when the menu already has items.
		if(objectMenu.getItemCount() > 0){
			objectMenu.addSeparator();
		}
		objectMenu.add(menuItem);
	}
	
	
	/**
	 * Finds the selection, constructs an array out of it, and creates
	 * a dialog that allows the user to choose optimization options.
	 */
	public void showOptions(){
		Object [] obj = f.getSelectionModel().getSelection();
		VisualMember [] m = isolateVisualMembers(obj);
		// The dialog is built once with this frame and reused. Later calls only swap in the
		// current members.
		if(dialog == null){
			dialog = new OptimizeDialog(
						f,	//parent
						m,		//members
						f);		//app frame
		} else {
			dialog.setMembers(m);
		}
		dialog.pack();
		// A null reference centers the dialog on the screen.
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	
	/**
	 * Find any VisualMembers in the selection and place them in an array to
	 * be passed to the OptimizeDialog
	 * @param obj is the selection
	 * @return an array of VisualMembers in the selection
	 */
	protected VisualMember [] isolateVisualMembers(Object [] obj){
		// This takes two passes. The first counts the members so the array is sized exactly. For
		// example, 3 selected objects with 2 members give a length of 2, and the non-members are
		// dropped.
		int ctr = 0;
		for(int i = 0; i < obj.length; i++){
			if(obj[i] instanceof VisualMember){
				ctr++;
			}
		}
		VisualMember [] m = new VisualMember[ctr];
		ctr = 0;
		for(int i = 0; i < obj.length; i++){
			if(obj[i] instanceof VisualMember){
				m[ctr++] = (VisualMember)obj[i];
			}
		}
		return m;
	}
}
