package com.t4l.wb.editor;

import com.t4l.SystemConfiguration;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;

import java.io.File;

import javax.swing.JFrame;

/**
 * WBExportVisualMemberEditor adds the ability to export
 * selected visual members as a snippet or button
 */
public class WBExportVisualMemberEditor extends ExportVisualMemberEditor {
	
	public WBExportVisualMemberEditor(SelectionModel model, 
								   DocumentManager m, 
								   String menuItemName, 
								   Strings strings, 
								   String nameKey){
		super(model, m, menuItemName, strings, nameKey);
	}
	

	
	/**
	 * @return the directory, "My Documents",where we should save by default
	 */
	public File getDefaultSaveDirectory(){
		return new File(SystemConfiguration.mydocuments);
	}
	
	/**
	 * @return false for boxes, tables, netcasts, animation members and
	 * ungroupable groups containing any rejected child; otherwise defers
	 * to the superclass.
	 */
	public boolean acceptsObject(Object obj){
		// These types are never exportable, whatever the superclass would say.
		if(obj instanceof VisualBox ||
		   obj instanceof VisualTable ||
		   obj instanceof VisualNetcast ||
		   obj instanceof VisualAnimationMember){
			return false;
		}
		if(obj instanceof VisualGroup){
			VisualGroup g = (VisualGroup)obj;
			// Only ungroupable groups are checked child by child, recursively. One rejected
			// descendant anywhere along a chain of ungroupable groups rejects the whole group.
			if(g.isUngroupable()){
				for(int i = 0; i < g.getChildCount(); i += 1){
					if(!acceptsObject(g.getChildAt(i))){
						return false;
					}
				}
			}
		}
		return super.acceptsObject(obj);
	}
	
	/**
	 * @return the name for the type of object we are to export
	 */
	protected String exportType(VisualMember m){
		if(m instanceof VisualGroup){
			if(((VisualGroup)m).isButton()){
				return "button";
			}
		}
		return super.exportType(m);
	}
	
	/**
	 * update our state based on what is selected
	 */
	public void updatePanel(){
		Object [] obj = getSelectionModel().getSelection();
		int visualMemberCount = 0;
		int buttonCount = 0;
		for(int i = 0; i < obj.length; i++){
			if(obj[i] instanceof VisualMember){
				visualMemberCount += 1;
			}
			if(obj[i] instanceof VisualGroup 
					&& ((VisualGroup)obj[i]).isButton()){
				buttonCount += 1;
			}
		}
		exportItem.setEnabled(visualMemberCount > 0);
		// The button label needs exactly one member that is a button group. For example, a button
		// plus a box still gives the snippet label.
		if(buttonCount == 1 && visualMemberCount == 1){
			exportItem.setKey("menuExportMemberButton");
		} else {
			exportItem.setKey("menuExportMemberSnippet");
		}
		exportItem.setText(Strings.getDefaultStrings().
						get(exportItem.getKey()));
	}
	
	/**
	 * actually export the snippet.
	 */
	protected void export(VisualMember v, File dest, JFrame host){
		// The clone is exported, so hiding scroll bars never changes the member in the document.
		v = (VisualMember)v.cloneNode();
		if(v instanceof VisualGroup){
			if(((VisualGroup)v).isButton()){
				setScrollbarEnabled(v, false, false);
			}
		}
		super.export(v, dest, host);
	}
	
	/**
	 * Recursively look for scroll panes within m and its descendants. Sets whether
	 * their horizontal and vertical scrollBars should remain visible.
	 * @param m the member to search
	 * @param horizontal Is the horizontal scroll bar visible?
	 * @param vertical Is the vertical scroll bar visible?
	 */
	private void setScrollbarEnabled(VisualMember m, boolean horizontal, boolean vertical) {
		if(m instanceof VisualScrollPane){
			((VisualScrollPane)m).setHorizontalScrollBarVisible(horizontal);
			((VisualScrollPane)m).setVerticalScrollBarVisible(vertical);
		}

		int c = m.getChildCount();
		for(int i = 0; i < c; i++){
			// Children that are not VisualMembers are skipped along with everything beneath them.
			if(m.getChildAt(i) instanceof VisualMember)
				setScrollbarEnabled((VisualMember)m.getChildAt(i), horizontal, vertical);
		}
	}
}
