/*
 * Edits the looping option of a selected SWF member through a checkbox in its panel and a matching
 * check-box menu item. A user change on either control goes to itemStateChanged, which performs a
 * SetSWFOptionsAction through the selected document's action manager. When the document manager
 * reports such an action, updatePanel copies the member's looping state into both controls.
 * adjustingControls suppresses the item events that these code-driven updates fire. The member
 * edited is the leading selection if it is a SWF member, and otherwise the first SWF member in the
 * selection.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.action.SetSWFOptionsAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WBSWFEditor extends Editor
{
	JCheckBoxMenuItem loopMenuItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(),"animationEditorLoop");

	/**
	 * Above zero while updatePanel sets the controls, so itemStateChanged ignores the events this
	 * causes.
	 */
	int adjustingControls = 0;

	ItemListener listener = new ItemListener()
	{
		public void itemStateChanged(ItemEvent e)
		{
			if(adjustingControls > 0) return;

			VisualSWFMember swf = getSWFMember();
			if(swf == null) return;

			// Starts from the member's current state. An event from any other source leaves loop
			// unchanged, so the method returns before doing anything.
			boolean loop						= swf.isLooping();
			boolean loopSource 					= false;

			if(e.getSource() == loopCheckbox)
			{
				loop 		     		= loopCheckbox.isSelected();
 				loopSource 				= true;
			}
			else if(e.getSource() == loopMenuItem)
			{
				loop 					= loopMenuItem.getState();
				loopSource 				= true;
			}
			// Nothing is performed when the value already matches. For example, the menu item's
			// event fired while it is synced to the checkbox leaves loop equal to isLooping.
			if(loop == swf.isLooping()) return;
			try
			{
				DocumentEditor docEditor			= docManager.getSelectedDocumentEditor();
				SetSWFOptionsAction action			= new SetSWFOptionsAction(docEditor, loop);

				docEditor.getActionManager().perform(action);
			}
			catch(LockedException le)
			{
				// The action was refused, so the controls are reset to the member's unchanged
				// looping state.
				updatePanel();
      
			}
 		}
	};

	// refreshes the panel when the loop option is changed
	ActionListener actionListener = new ActionListener()
 	{
	      public void actionPerformed(ActionEvent e)
 	      {
			// The performed action object itself is the event source.
			if(e.getSource() instanceof SetSWFOptionsAction)
 				updatePanel();
		}
	};


	/**
	 * The listener on docManager keeps the controls in step with actions performed on the
	 * document, including undo or redo if those report through the same listener.
	 */
	public WBSWFEditor(SelectionModel selectionModel, DocumentManager docManager)
	{
		super(selectionModel);
		this.docManager = docManager;
		docManager.addActionListener(actionListener);
  
		loopMenuItem.addItemListener(listener);

		loopCheckbox = new JCheckBox(Strings.getDefaultStrings().get("animationEditorLoop"));
		loopCheckbox.setFont(this.preferedFont);
		label.setFont(this.preferedFont);
		
		loopCheckbox.setToolTipText(Strings.getDefaultStrings().get("animationEditorLoopTip"));

		// A locale change switches the default Strings, re-reads every text, and then refreshes
		// the control states.
		panel = new LocalizedPanel(new GridBagLayout())
                {
                    	public void updateLocale(Locale l)
                        {
		    		Strings.getDefaultStrings().setLocale(l);
		    		loopCheckbox.setText(Strings.getDefaultStrings().get("animationEditorLoop"));
		    		loopCheckbox.setToolTipText(Strings.getDefaultStrings().get("animationEditorLoopTip"));
		    		loopMenuItem.setText(Strings.getDefaultStrings().get("animationEditorLoop"));
		    		label.setText(Strings.getDefaultStrings().get("animationEditor"));
		    		updatePanel();
		    	}
		};


		GridBagConstraints c = new GridBagConstraints();
		c.insets = normalInsets;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.NORTHWEST;

		panel.add(this.label, c);

		c.gridy ++;

		c.weighty = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy ++;

		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;

		panel.add(loopCheckbox,c);


		// The checkbox listener is attached only after the panel is fully built.
		loopCheckbox.addItemListener(this.listener);
	}

	public JPanel getPanel()
	{
		return panel;
	}
	/**
	 * When no SWF member is selected, the controls keep their last values.
	 */
	public void updatePanel()
	{

		VisualSWFMember swf = getSWFMember();
		if(swf == null) return;

		adjustingControls++;
		loopCheckbox.setSelected(swf.isLooping());
		loopMenuItem.setState(swf.isLooping());

		adjustingControls--;
	}
	public boolean acceptsObject(Object obj)
	{
		return obj instanceof VisualSWFMember;
	}
	/**
	 * True only when the leaf selection is non-empty and every leaf object is a SWF member. An
	 * empty selection gives false, and so does a selection of a SWF member and a text box.
	 */
	public boolean shouldShow()
	{
		Object obj[ ] = getSelectionModel().getLeafObjects();
		boolean accepts = obj.length > 0;
		for(int i = 0; i < obj.length; i++)
			if(!acceptsObject(obj[ i ]))
			{
				accepts = false;
				break;
			}
		return accepts;
	}

	/**
	 * Returns null when no SWF member is selected.
	 */
	public VisualSWFMember getSWFMember()
	{
		Object obj = getSelectionModel().getLeadingSelection();
		if(obj instanceof VisualSWFMember)
			return (VisualSWFMember)obj;
		Object t[ ] = getSelectionModel().getSelection();
		for(int i = 0; i < t.length; i++)
			if(t[ i ] instanceof VisualSWFMember)
				return (VisualSWFMember)(t[ i ]);
		return null;
	}

	JCheckBox loopCheckbox;

	JPanel panel;
	JLabel label = new JLabel(Strings.getDefaultStrings().get("animationEditor"));

	DocumentManager docManager;
}
