package com.t4l.wb.editor;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * WBLimitedFillableEditor provides support for setting the fill color
 * of text boxes, shapes, netcasts and netcast channels in the WebBlender application.
 */
public class WBLimitedFillableEditor extends FillableEditor {
	
	public WBLimitedFillableEditor(ApplicationFrame appFrame,
								   SelectionModel selectionModel, 
								   DocumentManager docManager){
		// simplePanel is created last. Its constructor reads this editor's listener fields, which
		// are set once super returns.
		super(selectionModel, docManager);
		frame = appFrame;
		this.selectionModel = selectionModel;
		this.docManager = docManager;
		simplePanel = new SimplePanel(this);
	}
	
	/**
	 * @return true if every selected object is accepted
	 */
	public boolean shouldShow(){
	 	// Unlike the other editors, an empty selection returns true here.
	 	Object [] obj = getSelectionModel().getSelection();
	 	for(int i = 0; i < obj.length; i++){
	 		if(!acceptsObject(obj[i])){
	 			return false;
	 		}
	 	}
	 	return true;
	}
	
	/**
	 * @return true if o (or the first child of a scroll pane) is a text box,
	 * shape, netcast or netcast channel, unless the ungroup editor accepts o
	 */
	public boolean acceptsObject(Object obj){
		// An object the ungroup editor accepts is always rejected here, even if it is a fillable
		// type.
		if(WBUngroupEditor.accepts(obj)){
			return false;
		}
		
		// Only the scroll pane's first child decides acceptance.
		if(obj instanceof VisualScrollPane){
			// look at the scroll pane's content
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}

		if(obj instanceof VisualTextBox){
			return true;
		}
		if(obj instanceof VisualShape){
			return true;
		}
		if(obj instanceof VisualNetcast){
			return true;
		}
		if(obj instanceof VisualNetcastChannel){
			return true;
		}
		
		return false;
	}
	
	/** 
	 * @return the simple panel
	 */
	public JPanel getPanel(){
		return simplePanel;
	}
	
	/**
	 * transfer the state of the selection into the simple panel
	 */
	int adjustingControls = 0;
	/**
	 * adjustingControls is nonzero while the panel is being set from the selection. Being a
	 * counter, it tolerates nested calls.
	 */
	public void updatePanel(){
		adjustingControls++;
		// This guards calls made before the constructor assigns simplePanel.
		if(simplePanel != null){
			simplePanel.updatePanel();
		}
		adjustingControls--;
	}
	
	/**
	 * Set the fill of the selected objects. While a text box is being edited,
	 * the fill is not passed to the superclass; instead a timed runnable keeps
	 * returning focus to the canvas content panel for a short while.
	 * @param p is the new fill
	 * @param eventKey is the event key matching the event that caused this change.
	 */
	public void setFill(Paint p, Object eventKey){
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if(docEditor == null){
			return;
		}
		
		Object obj = getLeadFillable();
		if(obj == null) {
			return;
		}
		
		if(obj instanceof VisualScrollPane){
			// look at the scroll pane's content
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		
		// The fill is remembered per content class, e.g. under "fill.com.t4l.visual.VisualShape".
		// A scroll pane stores it under its content's class.
		docEditor.set("fill."+obj.getClass().getName(), p);
		
		// While a text box is being edited, the fill goes only to the document editor and is not
		// passed to the superclass.
		if(isEditingTextBox()){
			// The timestamp is refreshed on every call, so repeated changes extend the focus
			// window.
			lastFillSet = System.currentTimeMillis();
			ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);	
		} else {
		
			super.setFill(p, eventKey);
		}
		 
		
	}
	
	long lastFillSet = 0;
	Runnable stealFocusRunnable = new Runnable(){
		public void run(){	
			frame.getVisualCanvasPanel().getContentPanel().requestFocus();
			// The runnable keeps returning focus until more than 750 ms have passed since the last
			// fill was set.
			if(System.currentTimeMillis()-lastFillSet > 750){
				ActionManager.stopRunnable(stealFocusRunnable);
			}
		}
	};
	
	MouseListener eventKeyMouseListener = new MouseAdapter(){
		public void mousePressed(MouseEvent e){
			// Popup trigger presses leave the previous event key in place.
			if(e.isPopupTrigger()){
				return;
			}
			eventKey = e;
		}
	};
	
	KeyListener eventKeyKeyListener = new KeyAdapter(){
		public void keyPressed(KeyEvent e){
			eventKey = e;
		}
	};
	
    /**
     * simple panel
     */
    static class SimplePanel
    	extends JPanel
    	implements Localizable {
    	
    	ColorWell colorWell1;
    	JLabel colorWellLabel1;
    	ActionListener colorWellActionListener;
    	
    	final WBLimitedFillableEditor owner;
    	
    	/**
    	 * @param l the new active Locale
    	 * 
    	 */
    	public void updateLocale(Locale l){
    		// This changes the locale of the shared default strings, not just this panel's.
    		Strings.getDefaultStrings().setLocale(l);
    		colorWellLabel1.setText(Strings.getDefaultStrings()
    							.get("limitedFillableEditorColorLabel"));
    		colorWell1.setToolTipText(
    				Strings.getDefaultStrings().
    							get("fillEditorColorWellToolTip"));
    	}
    	
    	/**
    	 * set controls to visual state
    	 */
    	public void updatePanel(){
    		Paint p = owner.getPaint();
			// Only a solid Color is shown. Any other paint, or an inactive fill, leaves the well
			// unchanged.
			if(owner.isFillActive() && p instanceof Color){
				colorWell1.setColor((Color)p);
			}
    	}
    	
    	/**
    	 * construct the SimplePanel
    	 */
    	public SimplePanel(WBLimitedFillableEditor editor){
    		super(new GridBagLayout());
    		owner = editor;
    		colorWell1 = new ColorWell(Color.black);
    		colorWellActionListener = new ActionListener(){
    			public void actionPerformed(ActionEvent e){
    				// The last mouse or key event recorded on the well is passed as the event key.
    				owner.setFill(colorWell1.getColor(), owner.eventKey);
    			}
    		};
    		colorWell1.addActionListener(colorWellActionListener);

    		
    		GridBagConstraints c = new GridBagConstraints();
    		// The label sits in column 0 and the well in column 1, which takes the extra
    		// horizontal space.
    		c.gridx = 0; c.gridy = 0;
    		c.weightx = 0; c.weighty = 0;
    		c.anchor = GridBagConstraints.WEST;
    		c.fill = GridBagConstraints.NONE;
    		c.insets = normalInsets;
    		
    		colorWellLabel1 = new JLabel(
    						Strings.getDefaultStrings()
    							.get("limitedFillableEditorColorLabel"));
    		add(colorWellLabel1, c);
    		++c.gridx;
    		c.weightx = 1;
    		c.insets = normalInsets;
    		add(colorWell1, c);
    		colorWell1.setToolTipText(
    				Strings.getDefaultStrings().
    							get("fillEditorColorWellToolTip"));
    		// These listeners record the input event on the well so the action listener can pass
    		// it on.
    		colorWell1.addMouseListener(owner.eventKeyMouseListener);
    		colorWell1.addKeyListener(owner.eventKeyKeyListener);

    	}
    }
    
    /**
     * private panel
     */
    SimplePanel simplePanel;
    
    /**
     * we need to be able to modify documents
     */
    DocumentManager docManager;
    
    /**
     * we need a selection model
     */
	SelectionModel selectionModel;
	
	/**
	 * we need to access the frame to retrieve the visual canvas panel
	 */
	ApplicationFrame frame;
	
	/**
	 * we need to remember the last seen UI EventKey
	 */
	Object eventKey;
	
}
