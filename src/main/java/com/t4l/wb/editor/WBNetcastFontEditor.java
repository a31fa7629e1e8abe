/*
 * Font editor for netcast documents that works on channels: a selected netcast or episode is
 * resolved to its channel, and that channel's font is read. getSelectedFont and getHasFonts both
 * go through findChannel, and shouldShow allows the editor only when every selected node sits
 * inside a netcast, channel or episode.
 */
package com.t4l.wb.editor;

import com.t4l.awt.HasFont;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Font;

public class WBNetcastFontEditor extends BasicFontEditor{

	public WBNetcastFontEditor(ApplicationFrame frame) {
		super(frame);
		setShowStyle(false);
	}

	public Font getSelectedFont(){
		Object obj = getSelectionModel().getLeadingSelection();
		VisualNetcastChannel channel = findChannel(obj);
		if(channel != null){
			return channel.getFont();
		}
		// Falls back to the first selected node with a font when the leading selection has no
		// channel; null when none has one.
		obj = getSelectionModel().getSelection();
		for(int i = 0; i < ((Object[])obj).length; i++){
			if(((Object [])obj)[i] instanceof HasFont){
				return ((HasFont)((Object [])obj)[i]).getFont();
			}
		}
		return null;
	}

	/**
	 * A netcast resolves through the first child of its first VisualScrollPane child, and throws
	 * RuntimeException when it has none; an episode resolves through its parent; anything else
	 * gives null.
	 */
	private VisualNetcastChannel findChannel(Object obj){
		
		if(obj instanceof VisualNetcastChannel){
			return (VisualNetcastChannel)obj;
		}

		if(obj instanceof VisualNetcast){
			VisualNetcast netcast = (VisualNetcast)obj;
			for(int i = 0; i < netcast.getChildCount(); i++){
				if(netcast.getChildAt(i) instanceof VisualScrollPane){
					return findChannel(((VisualScrollPane)netcast.getChildAt(i)).getChildAt(0));
				}
			}
			throw new RuntimeException();
		}

		if(obj instanceof VisualNetcastEpisode){
			return findChannel(((VisualNetcastEpisode)obj).getParent());
		}
		
		return null;
	}
	
	public DocumentNode[] getHasFonts(){
		Object [] selection = getSelectionModel().getSelection();
		
		int ctr = 0;
		
		// Entries become channels in place, and an earlier equal entry is cleared: an episode and
		// its own channel both map to that channel, leaving one. Non-channel entries become null
		// and are dropped.
		for(int i = 0; i < selection.length; i++){
			selection[i] = findChannel(selection[i]);
			for(int j = 0; j < i; j++){
				if(selection[i] == selection[j]){
					selection[j] = null;
				}
			}
		}
		
		for(int i = 0; i < selection.length; i++){
			if(selection[i] != null){
				ctr++;
			}				
		}
		
		DocumentNode [] result = new DocumentNode[ctr];
		
		ctr = 0;
		
		for(int i = 0; i < selection.length; i++){
			if(selection[i] != null){
				result[ctr++] = (DocumentNode)selection[i];
			}				
		}
		
		return result;
	}

	public boolean acceptsObject(Object obj){
		while(obj != null){
			if(obj instanceof VisualNetcast || 
				obj instanceof VisualNetcastChannel || 
				obj instanceof VisualNetcastEpisode) {
				return true;
			} else {
				 obj = ((DocumentNode)obj).getParent();
			}
		}
		return false;
	}
	
	public boolean shouldShow(){
		Object[] obj = getSelectionModel().getSelection();
		for(int i = 0; i < obj.length; i++){
			if(!acceptsObject(obj[i])){
				return false;
			}
		}
		// An empty selection passes the loop but returns false.
		if(obj.length >= 1){
			return true;
		} else {
			return false;
		}
	}

	protected boolean postEvent(HasFont [] h){
		return true;
	}
	
}
