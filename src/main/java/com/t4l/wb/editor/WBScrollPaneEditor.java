/*
 * Shows one checkbox that toggles whether a scroll pane's vertical scroll bar is visible. The
 * checkbox action calls the inherited setVerticalScrollBarVisible, and a LockedException puts the
 * checkbox back through updatePanel. updatePanel reads the state back under an adjusting counter,
 * so the programmatic change is not treated as a user click. acceptsObject turns away members
 * inside a netcast and text boxes inside button groups, whether on their own or wrapped in a
 * scroll pane.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.ScrollPaneEditor;
import com.t4l.i18n.Localizable;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class WBScrollPaneEditor extends ScrollPaneEditor
{
	static class SimplePanel extends JPanel implements Localizable
	{
		/**
		 * Above zero only while updatePanel sets the checkbox; the action listener ignores events
		 * during that time.
		 */
		int adjusting;
		ActionListener actionListener;

		JCheckBox vertical;
		
		final WBScrollPaneEditor scrollPaneEditor;
		
		public void updateLocale(Locale l)
		{		
			Strings.getDefaultStrings().setLocale(l);
			vertical.setText(Strings.getDefaultStrings().get("scrollPaneEditorShowLabel"));
			vertical.setToolTipText(Strings.getDefaultStrings().get("scrollPaneEditorShowTooltip"));
		}
		
		public SimplePanel(WBScrollPaneEditor editor)
		{
			super(new GridBagLayout());
			scrollPaneEditor = editor;
			adjusting = 0;
			actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(adjusting > 0)
						return;
					// If the change is refused, the checkbox is reset to the scroll bar's actual
					// visibility.
					try
					{
						Object src = e.getSource();
						if(src == vertical)
							scrollPaneEditor.setVerticalScrollBarVisible(vertical.isSelected());
					}
					catch (LockedException ex){ updatePanel(); }
				}
			};
			GridBagConstraints c = new GridBagConstraints();
 			c.gridx = 0;
			c.gridy = 0;
			c.insets = indentInsets;
			c.weighty = 0;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			vertical = new JCheckBox(Strings.getDefaultStrings().get("scrollPaneEditorShowLabel"));
			vertical.setFont(preferedFont);
			vertical.setToolTipText(Strings.getDefaultStrings().get("scrollPaneEditorShowTooltip"));
			add(vertical, c);
			vertical.addActionListener(actionListener);
		}
		
		/**
		 * Reads the current visibility from the editor and shows it without firing a change back.
		 */
		public void updatePanel()
		{
			adjusting++;
			vertical.setSelected(scrollPaneEditor.isVerticalScrollBarVisible());
			adjusting --;
		}	

	}
	
	/**
	 * Created in a field initializer, so it exists before the constructor body runs.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	public WBScrollPaneEditor(SelectionModel model, DocumentManager m)
	{
		super(model, m);
	}
	
	public JPanel getPanel()
	{
		return simplePanel;
	}
	
	public void updatePanel()
	{
		simplePanel.updatePanel();
	}

    public boolean acceptsObject(Object obj)
    {
    	// The cast requires a DocumentNode; any other type throws a ClassCastException.
    	DocumentNode v = (DocumentNode)obj;
    	// members inside a netcast are not accepted by this editor
    	if(v.isDescendantOf(VisualNetcast.class))
    		return false;
    	// A scroll pane is judged by its first child, so a scroll pane wrapping a text box in a
    	// button group is rejected. The superclass still receives the original object.
    	if(v instanceof VisualScrollPane)
    		v = ((VisualScrollPane)v).getChildAt(0);
    	if(v instanceof VisualTextBox)
    	{
    		VisualGroup g = ((VisualTextBox)v).getParentGroup((VisualTextBox)v);
    		if(g != null && g.isButton())
    			return false;
    	}	
    	return super.acceptsObject(obj);
    }
}
