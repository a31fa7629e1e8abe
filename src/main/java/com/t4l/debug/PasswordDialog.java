/*
 * Modal dialog that asks for the debugging password below a wrapped message, with Cancel and OK
 * buttons. OK copies the field's text into password and then hides the dialog. Cancel only hides
 * it, so password keeps its earlier value, which is empty at first. Because the dialog is modal,
 * the code that shows it resumes once either button hides it, and can then read getPassword.
 */
package com.t4l.debug;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.swing.SimpleTextBoxComponent;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

class PasswordDialog extends JDialog {
	JPasswordField passField = new JPasswordField();
	JButton cancelButton = new JButton("Cancel");
	JButton okButton = new JButton("OK");
	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == cancelButton) {
				hide();
			} else if (src == okButton) {
				// The field's getPassword returns a char array, so it is turned into a String
				// here, before hide hands control back to the caller.
				setPassword(new String(passField.getPassword()));
				hide();
			}
		}
	};

	public PasswordDialog(JFrame host) {
		super(host, "Debugging Password", true);
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		SimpleTextBox s = new SimpleTextBox(UIManager.getFont("Panel.font"), "Please enter your password to enter debugging mode.  If you did not mean to enter debugging mode, please click the \"Cancel\" button below.", Color.black, true);
		s.setHorizontalAlignment(0);
		SimpleTextBoxComponent t = new SimpleTextBoxComponent(s, 350);
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = c.weighty = 1;
		panel.add(t, c);
		// One constraints object is reused row by row, so the insets and weights set above carry
		// over and only gridy and fill change.
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(passField, c);
		c.gridy++;
		JPanel buttonRow = new JPanel(new GridBagLayout());
		panel.add(buttonRow, c);
		// The button row has its own grid, so gridx and gridy restart at zero inside it.
		c.fill = GridBagConstraints.NONE;
		c.gridx =0;
		c.gridy =0;
		buttonRow.add(cancelButton,c);
		c.gridx++;
		buttonRow.add(okButton, c);
		MiscAWT.equalizeButtons(new JComponent[]{cancelButton, okButton});
		getContentPane().add(panel);
		cancelButton.addActionListener(buttonListener);
		okButton.addActionListener(buttonListener);
		okButton.setDefaultCapable(true);
		// Making OK the root pane's default button lets Enter confirm the dialog.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(host);
	}

	String password = "";
	public void setPassword(String s) {
		password = s;
	}

	public String getPassword() {
		return password;
	}
}
