package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.html.WebSafeFont;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.Font;

import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;

/**
 * WBFontEditor allows font editing in the Web Blender application.
 */
public class WBFontEditor extends BasicFontEditor {
	public WBFontEditor(ApplicationFrame f){
		super(f);
	}
	
	/**
	 * returns false if selection contains a netcast
	 */
	public boolean shouldShow(){
		Object [] x = getSelectionModel().getSelection();
		for(int i = 0; i < x.length; i += 1){
			if(x[i] instanceof VisualComponent){
				VisualComponent v = (VisualComponent)x[i];
				// This walks up through VisualComponent parents. A netcast anywhere from the
				// object itself up to the last component ancestor hides the editor.
				while(v != null){
					if(v instanceof VisualNetcast){
						return false;
					}
					Object t = v.getParent();
					if(!(t instanceof VisualComponent)){
						v = null;
					} else {
						v = (VisualComponent)t;
					}
				}
			}
		}
		return super.shouldShow();
	}
	
	/**
	 * returns false for VisualMembers that belong to buttons
	 */
	public boolean acceptsObject(Object obj){
		if(obj instanceof VisualMember){
			VisualMember m = (VisualMember)obj;
			// Members whose parent group is a button are rejected.
			VisualGroup g = m.getParentGroup(m);
			if(g != null){
				if(g.isButton()){
					return false;
				}
			}
		}
		return super.acceptsObject(obj);
	}
	
	/**
	 * The ListCellRender for WBFontEditor's comboBox will provide the web safe
	 * (generic) font if applicable.
	 */
	protected ListCellRenderer getFontCellRenderer(JComboBox comboBox){
	    return new FontCellRenderer(comboBox){
	    	protected Font getFont(String fontName){
	    		// A web safe name is previewed with its font family, so each entry renders in a
	    		// real font.
	    		WebSafeFont wsf = WebSafeFont.getWebSafeFont(fontName);
	    		if(wsf != null){
	    			fontName = wsf.getFontFamily();
	    		}
	    		return super.getFont(fontName);
	    	}
	    };
	}
	
	/**
	 * The font will be set to the web safe (generic) font if known.
	 */
	protected void setComboBoxFont(JComboBox comboBox){
	    if(comboBox == null || comboBox.getSelectedItem() == null){
	    	return;
	    }
	    String s = comboBox.getSelectedItem().toString();
		WebSafeFont wsf = WebSafeFont.getWebSafeFont(s);
		if(wsf != null){
			s = wsf.getFontFamily();
		}

		Font ofont = comboBox.getFont();
	    // The style is kept and the size fixed at 14. If the font cannot display its own name
	    // (canDisplayUpTo is not -1), the combo box keeps its old font.
	    Font newFont = new Font(s, ofont.getStyle(), 14);
	    if(newFont == null || newFont.canDisplayUpTo(s) != -1){
	    	return;
	    }
	    comboBox.setFont(newFont);
	}
	
	/**
	 * The selected font family may be a web safe (generic) font. If so,
	 * retrieve the actual font before calling super.
	 */
	public void setFontFamily(DocumentNode [] array, String s, Object eventKey){
		// The font family, not the web safe name, is what gets stored on the nodes.
		WebSafeFont wsf = WebSafeFont.getWebSafeFont(s);
		if(wsf != null){
			s = wsf.getFontFamily();
		}
		super.setFontFamily(array, s, eventKey);
	}
	
    /**
     * The web safe (generic) font may be selected in the font list. In this 
     * case, we need to convert to the name that's more user friendly.
     */
    protected String translateFontName(String name){
    	// This runs the opposite way to setFontFamily: a web safe entry becomes its display name.
    	WebSafeFont wsf = WebSafeFont.getWebSafeFont(name);
		if(wsf != null){
			name = wsf.getName();
		}
    	return super.translateFontName(name);
    }



}
