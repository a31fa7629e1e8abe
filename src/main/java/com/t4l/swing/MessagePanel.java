/*
 * Builds the content of a message dialog on a GridBagLayout: an optional icon, wrapped message
 * text, an optional read-only scrolling text area, optional "always apply" and "don't show again"
 * checkboxes, and a row of buttons. All buttons share the listener passed in, whose index is their
 * position in the row. After the panel is added to a dialog, updateDefaultButton makes the last
 * button the default, and the checkbox getters report the user's choice once the dialog closes.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.util.Strings;
import com.t4l.window.WindowDragger;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.StyleConstants;

class MessagePanel extends JPanel
{
	IconPanel iconPanel;
	JTextArea messageTextArea;
	JTextArea scrollingTextArea;
	JCheckBox dontShowAgain;
	JCheckBox alwaysApply;
	SimpleTextBox messageTextBox;
	JButton[] buttons;
	Icon icon;
	String text;
	Font font;
	String scrollingPanelText;
	boolean makeLastButtonDefault;
	
	public MessagePanel(Icon icon, String text, String scrollingPanel, Font font, String alwaysApplyKey, String dontShowAgainKey, String[] buttons, boolean makeLastButtonDefault, ActionListener buttonListener, boolean equalizeButtons) {
        super(new GridBagLayout());
        
        // The default font size is rounded to the nearest integer: a dialog font size of 12.6
        // becomes 13.
        if (font == null) font = new Font("Dialog", Font.PLAIN, (int)(MiscAWT.getDialogFontSize() + 0.5f));
        
        this.icon = icon;
        this.text = text;
        this.font = font;
        this.scrollingPanelText = scrollingPanel;
        this.makeLastButtonDefault = makeLastButtonDefault;
        
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(12, 12, 12, 12);
		c.gridx = 0;
		c.gridy = 0;
		// The icon occupies column 0, so everything after it starts in column 1.
		if (icon != null) {
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.NORTH;
			c.fill = GridBagConstraints.NONE;
			
			iconPanel = new IconPanel(icon);
			c.gridheight = 1;
			// The icon spans two rows when both a message and a scrolling panel are present, so it
			// sits beside both the message and the scroll area.
			if (scrollingPanelText != null && text != null) {
				// With both a message and scrolling text, the icon spans both rows and stays
				// beside them.
				c.gridheight++;
			}
			add(iconPanel, c);
			c.gridx++;
			c.gridheight = 1;
		}
		
		// REMAINDER lets the message and scroll area take the rest of their row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTH;
		
		if (text != null) {
			messageTextBox = new SimpleTextBox(font, text, Color.black, true);
			messageTextBox.setAlignment(StyleConstants.ALIGN_LEFT);
			//By default, we give a maximum estimate of 350.
			SimpleTextBoxComponent messageTextBoxComponent = new SimpleTextBoxComponent(messageTextBox, 350.0f);
			add(messageTextBoxComponent, c);
			c.gridy++;
		}
		
		if (scrollingPanelText != null) {
			scrollingTextArea = new JTextArea();
			scrollingTextArea.setFont(font);
			scrollingTextArea.setLineWrap(true);
			scrollingTextArea.setWrapStyleWord(true);
			scrollingTextArea.setEditable(false);
			JScrollPane theScrollingPanel = new JScrollPane(scrollingTextArea);
			// Only the scroll area gets vertical weight, so it absorbs any extra height.
			c.weighty = 1.0;
			
			add(theScrollingPanel, c);
			scrollingTextArea.setText(scrollingPanelText);
		}
		
		// When there is no scroll area this skips a row index that holds no component, and
		// GridBagLayout gives such a row no height.
		c.gridy++;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(3, 12, 3, 13);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		if (alwaysApplyKey != null) {
			alwaysApply = new JCheckBox(Strings.getDefaultStrings().getString("MessageDialog.AlwaysApplyLabel")); //$NON-NLS-1$
			add(alwaysApply, c);
			c.gridy++;
		}
		if (dontShowAgainKey != null) {
			dontShowAgain = new JCheckBox(Strings.getDefaultStrings().getString("MessageDialog.DontShowAgainLabel")); //$NON-NLS-1$
			add(dontShowAgain, c);
			c.gridy++;
		}
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 0);
		JPanel buttonRow = new JPanel(new GridBagLayout());
		add(buttonRow, c);
		
		// A null or empty label array yields a single OK button, so buttons always has at least
		// one element.
		if (buttons == null || buttons.length == 0) {
			buttons = new String[]{
					Strings.getDefaultStrings().getString("MessageDialog.OK"),//$NON-NLS-1$
			};
		}
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.insets = new Insets(0, 0, 0, 0);
		// This empty filler is the only cell with horizontal weight, so it takes all spare width
		// and pushes the buttons to the right.
		buttonRow.add(new JPanel(), c);
		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.insets = new Insets(10, 10, 10, 10);
		// Buttons follow the label order; the listener in MessageDialog.showDialog finds its index
		// by counting only JButtons in this row, so the filler panel is not counted.
		this.buttons = new JButton[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			this.buttons[i] = new JButton(buttons[i]);
			this.buttons[i].addActionListener(buttonListener);	
			buttonRow.add(this.buttons[i], c);
			c.gridx++;
		}
		
		if (makeLastButtonDefault) {
			this.buttons[this.buttons.length - 1].setDefaultCapable(true);
		}
		
		if (equalizeButtons) {
			MiscAWT.equalizeButtons(this.buttons);
		}
		new WindowDragger(this);
	}
	
	/**
	 * Returns false when the panel was built without a "don't show again" key.
	 */
	public boolean isDontShowAgainSelected() {
		if (dontShowAgain == null) {
			return false;
		} else {
			return dontShowAgain.isSelected();
		}
	}
	
	/**
	 * Returns false when the panel was built without an "always apply" key.
	 */
	public boolean isAlwaysApplySelected() {
		if (alwaysApply == null) return false;
		return alwaysApply.isSelected();
	}
	
	/**
	 * Needs the root pane of the dialog holding this panel, so it is called after the panel is
	 * added; does nothing when makeLastButtonDefault is false.
	 */
	public void updateDefaultButton(JRootPane rootPane) {
		if (makeLastButtonDefault) {
			rootPane.setDefaultButton(buttons[buttons.length - 1]);
			buttons[buttons.length - 1].requestFocus();
		}
	}
}
