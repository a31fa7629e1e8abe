/*
 * A modal dialog that asks for one line of text below a centered message, with OK and Cancel
 * buttons. The constructor builds both panels, sizes, centers and localizes the dialog, then shows
 * it. Because the dialog is modal, the constructor returns only after it is hidden. The caller
 * then reads getText and getReturnVal: 1 for OK, 0 for Cancel, and -1 if the window was closed
 * another way. Enter and Escape typed in the field click OK and Cancel.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class CustomInputDialog extends JDialog implements Localizable
{
	JTextField text;
	JButton okButton;
	JButton cancelButton;

	/**
	 * Stays -1 unless one of the two buttons is used.
	 */
	int returnVal = -1;

	TextContextualMenu popup;

	public CustomInputDialog(Frame f, String title, String message, String input)
	{
		this(f, title, true, message, input);
	}

	/**
	 * When buttonAlignment is true, Cancel sits left of OK. When it is false, OK comes first.
	 */
	public CustomInputDialog(Frame f, String title, boolean buttonAlignment, String message, String input)
	{
		super(f, title);

		setModal(true);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Title and message text...
		JPanel tpanel = textPanel(message, input);

		// OK/Cancel ...
		JPanel bpanel = buttonPanel(buttonAlignment);

		// Local menu ...
		popup = new TextContextualMenu(text);

		// Now add stuff into a content pane
		getContentPane().setLayout(new GridBagLayout());

		// The panels go in one column. The text panel in row 0 takes all extra height, and the
		// button row in row 1 gets no extra height.
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1d;
		gbc.weighty = 1d;

		getContentPane().add(tpanel, gbc);

		gbc.gridy++;
		gbc.weighty = 0d;
		gbc.fill = GridBagConstraints.BOTH;

		getContentPane().add(bpanel, gbc);

		// Setting the width to 250 before pack makes the button row, and so the dialog, size to
		// that width.
		Dimension d = bpanel.getPreferredSize();

		d.width = 250;

		bpanel.setPreferredSize(d);

		pack();

		setResizable(false);

		WindowManager.centerWindow(this);

		// This must follow the panel builders, because it relabels the buttons and the menu they
		// created. A null locale means the default locale.
		updateLocale(null);

		// Blocks here until a button handler hides the dialog or the user closes it.
		show();
	}

	@Override
	public void updateLocale(Locale locale)
	{
		if( locale == null )
			locale = Locale.getDefault();

		Strings.getDefaultStrings();
		Strings.updateLocale(locale);

		okButton.setText(Strings.getDefaultStrings().getString("MessageDialog.OK"));
		cancelButton.setText(Strings.getDefaultStrings().getString("MessageDialog.Cancel"));

		popup.updateLocale(locale);
	}

	public JPanel textPanel(String message, String input)
	{
		JPanel p = new JPanel(new GridBagLayout());

		SimpleTextBoxComponent msg = new SimpleTextBoxComponent(message, 20F);

		// Rounds the dialog font size to the nearest whole point, so 11.6 becomes 12.
		Font font = new Font("Dialog", Font.PLAIN, (int)(MiscAWT.getDialogFontSize() + 0.5F));

		msg.setFont(font);
		msg.setAlignment(SwingConstants.CENTER);
		msg.setVerticalAlignment(0.5f);

		text = new JTextField(10);

		KeyListener keylistener = new KeyListener()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				// Nothing to do
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
				// Consuming the key keeps the field's own bindings, including the default-button
				// Enter binding, from handling it again.
				if( e.getKeyCode() == KeyEvent.VK_ENTER )
				{
					okButton.doClick();
					e.consume();
				}
				else if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
				{
					cancelButton.doClick();
					e.consume();
				}
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				// Nothing to do
			}
		};
		text.addKeyListener(keylistener);

		text.setText(input);

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0d;
		gbc.weighty = 0d;
		gbc.fill = GridBagConstraints.NONE;
		// This second anchor replaces CENTER, so the message sits at the lower left of its cell,
		// just above the field.
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		p.add(msg, gbc);

		gbc.gridy++;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1d;
		gbc.weightx = 1d;
		p.add(text, gbc);

		return p;
	}

	public JPanel buttonPanel(boolean align)
	{
		JPanel p = new JPanel(new GridBagLayout());
		okButton = new JButton(Strings.getDefaultStrings().getString("MessageDialog.OK"));
		cancelButton = new JButton(Strings.getDefaultStrings().getString("MessageDialog.Cancel"));

		// Enter anywhere in the dialog triggers OK through the root pane.
		getRootPane().setDefaultButton(okButton);

		ActionListener actionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Object obj = e.getSource();

				CustomInputDialog.this.setVisible(false);

				// A source that is neither button hides the dialog but leaves returnVal unchanged.
				if( obj == cancelButton )
				{
					returnVal = 0;
				}
				else if( obj == okButton )
				{
					returnVal = 1;
				}
			}
		};
		okButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1d;
		gbc.weighty = 1d;

		// An empty panel in column 0 with all the horizontal weight pushes both buttons to the
		// right edge.
		p.add(new JPanel(), gbc);

		gbc.weightx = 0d;
		gbc.gridx++;
		if( align )
			p.add(cancelButton, gbc);
		else
			p.add(okButton, gbc);

		gbc.gridx++;

		if( align )
			p.add(okButton, gbc);
		else
			p.add(cancelButton, gbc);

		return p;
	}

	public String getText()
	{
		return text.getText();
	}

	public int getReturnVal()
	{
		return returnVal;
	}
}
