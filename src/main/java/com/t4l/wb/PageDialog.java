/*
 * Builds a modal dialog over a WebBlenderFrame that reports, row by row, which of six checked page
 * kinds a theme contains. It then lets the user cancel or continue to save the project as a
 * template. The constructor first stores the flags and the validity result and picks the font. It
 * then builds three stacked panels (text, page list, buttons), all of which read those fields, so
 * the fields must be set first. Cancel only hides the dialog; Continue hides it and then calls
 * saveProjectAsTemplate on the frame.
 */
package com.t4l.wb;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.editor.Editor;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Dialog showing the result of checking whether a theme contains certain
 * pages.
 *
 */

class PageDialog extends JDialog
{
	/**
	 * Localized texts are looked up once per dialog. They are declared above the label and button
	 * fields that read them, because instance fields initialize in declaration order.
	 */
	String THEMECHECKRESULT = Strings.getDefaultStrings().get("themecheckresult");
	String THEMECHECKTEXT = Strings.getDefaultStrings().get("themechecktext");
	String THEMECHECKINFO = Strings.getDefaultStrings().get("themecheckinfo");
	String VALID_THEME = Strings.getDefaultStrings().get("validthemetext");
	String CANCEL_BUTTON = Strings.getDefaultStrings().get("themeChooserCancel");
	String CONTINUE_BUTTON = Strings.getDefaultStrings().get("Continue");

	JLabel titleLabel = new JLabel();
	JLabel landscapeLabel = new JLabel();
	JLabel landscapeimgLabel = new JLabel();
	JLabel portraitLabel = new JLabel();
	JLabel portraitimgLabel = new JLabel();
	JLabel textLabel = new JLabel();

	JLabel themecheckresultLabel = new JLabel(THEMECHECKRESULT);
	JLabel themechecktextLabel = new JLabel(THEMECHECKTEXT);
	JButton cancelButton = new JButton(CANCEL_BUTTON);
	JButton continueButton = new JButton(CONTINUE_BUTTON);

	/**
	 * Two shared icons. Each row below gets its own pair of labels built from them, because a
	 * Swing component can sit in only one container at a time.
	 */
	ImageIcon checked = Tech4Learning.getIcon("wb/resources/tc_checked.png");
	ImageIcon unchecked = Tech4Learning.getIcon("wb/resources/tc_unchecked.png");

	JLabel checked_title = new JLabel(checked);
	JLabel unchecked_title = new JLabel(unchecked);
	JLabel checked_landscape = new JLabel(checked);
	JLabel unchecked_landscape = new JLabel(unchecked);
	JLabel checked_landscape_img = new JLabel(checked);
	JLabel unchecked_landscape_img = new JLabel(unchecked);
	JLabel checked_portrait = new JLabel(checked);
	JLabel unchecked_portrait = new JLabel(unchecked);
	JLabel checked_portrait_img = new JLabel(checked);
	JLabel unchecked_portrait_img = new JLabel(unchecked);
	JLabel checked_text = new JLabel(checked);
	JLabel unchecked_text = new JLabel(unchecked);

	/**
	 * Per-page results in the fixed order title, landscape, landscape images, portrait, portrait
	 * images, text. The constructor replaces this six-element array with the caller's array, which
	 * therefore needs at least six entries or pagelistPanel throws ArrayIndexOutOfBoundsException.
	 */
	boolean[] isExistingPage = new boolean[6];
	WebBlenderFrame wb;
	boolean validtheme;

	/**
	 * Set in the constructor before any panel is built. textPanel, pagelistPanel and buttonPanel
	 * all read it, so calling them earlier would meet a null font.
	 */
	protected Font font;

	public PageDialog(boolean[] hits, boolean isvalidtheme, WebBlenderFrame frame) {

		super(frame, true);

		isExistingPage = hits;
		validtheme = isvalidtheme;
		wb = frame;

		// Low-resolution mode reuses the editor's preferred font; otherwise a 10-point plain
		// Dialog font is resized to the dialog font size reported by MiscAWT.
		if (Application.LOW_RESOLUTION_MODE)
			font = Editor.preferedFont;
		else {
			font = new Font("Dialog", Font.PLAIN, 10);
			font = font.deriveFont(MiscAWT.getDialogFontSize());
		}

		// Makes Enter activate Continue, which runs the same listener path as a click.
		getRootPane().setDefaultButton(continueButton);

		JPanel textSection = textPanel();

		getContentPane().setLayout(new GridBagLayout());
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
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		getContentPane().add(textSection, gbc);

		// The page list and the button row keep their preferred height (fill NONE, weighty 0), so
		// any extra height goes to the text section in row 0.
		gbc.gridy++;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;

		getContentPane().add(pagelistPanel(), gbc);

		gbc.gridy++;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		// Anchoring east pushes the button row to the right edge of its cell.
		gbc.anchor = GridBagConstraints.EAST;

		getContentPane().add(buttonPanel(), gbc);

		MiscAWT.setFontSize(this, font.getSize(), false);

		// pack sizes the dialog from its contents before it is centered, so centering works from
		// the final size.
		pack();

		setResizable(false);

		WindowManager.centerWindow(this);

	}

	/**
	 * Stacks a heading, a message chosen by validtheme, and a checked icon beside the info text.
	 * The heading and the info text are the same for both outcomes.
	 */
	public JPanel textPanel() {

		JPanel tpanel = new JPanel(new GridBagLayout());

		SimpleTextBoxComponent resultBox = new SimpleTextBoxComponent(THEMECHECKRESULT, 18f, 300f);
		// The heading uses an 18-point version of the dialog font, larger than the rest of the
		// text.
		resultBox.setFont(font.deriveFont(18f));
		resultBox.setAlignment(SwingConstants.CENTER);


		SimpleTextBoxComponent textBox;
		if (!validtheme) {
			textBox = new SimpleTextBoxComponent(THEMECHECKTEXT, font.getSize(), 300f);

		} else {
			textBox = new SimpleTextBoxComponent(VALID_THEME);

		}
		textBox.setFont(font);
		textBox.setAlignment(SwingConstants.CENTER);


		SimpleTextBoxComponent infoBox = new SimpleTextBoxComponent(THEMECHECKINFO);
		infoBox.setFont(font);

		infoBox.setAlignment(SwingConstants.CENTER);
		infoBox.setVerticalAlignment(0.5f);


		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridheight = 1;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.BOTH;

		tpanel.add(resultBox, gbc);
		gbc.gridy++;

		// gridy is advanced twice, so the message lands in row 2 and row 1 holds no component;
		// GridBagLayout gives an empty row no space.
		gbc.gridy++;
		gbc.weightx = 1.0;
		tpanel.add(textBox, gbc);

		gbc.gridy++;
		// The last row splits into two columns: the checked icon in column 0 at its own width, and
		// the info text in column 1, which takes the spare width (weightx 1) and fills
		// horizontally.
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		tpanel.add(new JLabel(checked), gbc);
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		tpanel.add(infoBox, gbc);

		return tpanel;

	}

	/**
	 * Builds one row per page kind on a light grey rounded panel. Column 0 holds the checked or
	 * unchecked icon picked from isExistingPage, and column 1 holds a label whose localized text
	 * says whether that page exists. Each label spans to the row end (REMAINDER). Settings on gbc
	 * carry over from row to row, so a changed value such as insets or weightx must be reset
	 * wherever a later row needs the old one.
	 */
	public JPanel pagelistPanel() {

		JPanel listPanel = new JPanel(new GridBagLayout());
		RoundedBorder border = new RoundedBorder(new Color(243,243,243), null, new Color(117,117,117), 4);
		listPanel.setBackground(new Color(243,243,243));
		listPanel.setBorder(border);

		GridBagConstraints gbc = new GridBagConstraints();

		Insets wideInsets = new Insets(5, 5, 5, 5);
		// A left inset of 0 is used for the icon cell of the two image rows, against 5 everywhere
		// else.
		Insets narrowInsets = new Insets(5, 0, 5, 5);

		// Title
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = wideInsets;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		// Only one of the two icon labels is added to the row, together with the text key that
		// matches it.
		if (isExistingPage[0] == true) {
			listPanel.add(checked_title, gbc);
			titleLabel.setText(Strings.getDefaultStrings().get("title_exists"));
		} else if (isExistingPage[0] == false) {
			listPanel.add(unchecked_title, gbc);
			titleLabel.setText(Strings.getDefaultStrings().get("title_does_not_exists"));
		}
		titleLabel.setFont(font);
		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		listPanel.add(titleLabel, gbc);

		// Landscape
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 1;
		if (isExistingPage[1] == true) {
			listPanel.add(checked_landscape, gbc);
			landscapeLabel.setText(Strings.getDefaultStrings().get("landscape_exists"));
		} else if (isExistingPage[1] == false) {
			listPanel.add(unchecked_landscape, gbc);
			landscapeLabel.setText(Strings.getDefaultStrings().get("landscape_does_not_exists"));
		}
		landscapeLabel.setFont(font);
		gbc.gridx++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		listPanel.add(landscapeLabel, gbc);

		// The weightx of 0 set here carries into the next icon cell. The image row's label then
		// sets 1.0, which lets column 1 absorb the panel's spare width.
		gbc.gridy++;
		gbc.weightx = 0.0;

		// Landscape Images
		gbc.gridwidth = 1;
		gbc.insets = narrowInsets;
		gbc.gridwidth = 1;
		if (isExistingPage[2] == true) {
			listPanel.add(checked_landscape_img, gbc);
			landscapeimgLabel.setText(Strings.getDefaultStrings().get("landscape_img_exist"));
		} else if (isExistingPage[2] == false) {
			listPanel.add(unchecked_landscape_img, gbc);
			landscapeimgLabel.setText(Strings.getDefaultStrings().get("landscape_img_does_not_exist"));
		}
		landscapeimgLabel.setFont(font);
		gbc.weightx = 1.0;
		// Insets return to wide for the label, so only the icon cell uses the narrow left inset.
		gbc.insets = wideInsets;
		gbc.gridx++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		listPanel.add(landscapeimgLabel, gbc);

		// Portrait
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 1;
		if (isExistingPage[3] == true) {
			listPanel.add(checked_portrait, gbc);
			portraitLabel.setText(Strings.getDefaultStrings().get("portrait_exists"));
		} else if (isExistingPage[3] == false) {
			listPanel.add(unchecked_portrait, gbc);
			portraitLabel.setText(Strings.getDefaultStrings().get("portrait_does_not_exists"));
		}
		portraitLabel.setFont(font);
		gbc.gridx++;
		gbc.weightx = 0.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		listPanel.add(portraitLabel, gbc);

		// Portrait Images
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.insets = narrowInsets;
		gbc.weightx = 0.0;
		if (isExistingPage[4] == true) {
			listPanel.add(checked_portrait_img, gbc);
			portraitimgLabel.setText(Strings.getDefaultStrings().get("portrait_img_exists"));
		} else if (isExistingPage[4] == false) {
			listPanel.add(unchecked_portrait_img, gbc);
			portraitimgLabel.setText(Strings.getDefaultStrings().get("portrait_img_does_not_exists"));
		}
		portraitimgLabel.setFont(font);
		gbc.weightx = 1.0;
		// As in the landscape image row, the narrow inset applies to the icon cell only.
		gbc.insets = wideInsets;
		gbc.gridx++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.NONE;
		listPanel.add(portraitimgLabel, gbc);

		// Text
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 1;
		if (isExistingPage[5] == true) {
			listPanel.add(checked_text, gbc);
			textLabel.setText(Strings.getDefaultStrings().get("text_exists"));
		} else if (isExistingPage[5] == false) {
			listPanel.add(unchecked_text, gbc);
			textLabel.setText(Strings.getDefaultStrings().get("text_does_not_exists"));
		}
		textLabel.setFont(font);
		gbc.gridx++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		listPanel.add(textLabel, gbc);



		return listPanel;

	}

	/**
	 * Places Cancel, then Continue, from left to right. Both share one listener, which tells them
	 * apart by event source. The listener field is already set here, since instance field
	 * initializers run before the constructor body that calls this method.
	 */
	public JPanel buttonPanel() {

		JPanel bpanel = new JPanel(new GridBagLayout());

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
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;

		bpanel.add(cancelButton, gbc);
		cancelButton.addActionListener(actionListener);
		cancelButton.setFont(font);

		gbc.gridx++;

		bpanel.add(continueButton, gbc);
		continueButton.setFont(font);
		continueButton.addActionListener(actionListener);

		return bpanel;

	}

	/**
	 * Cancel just hides the modal dialog; Continue hides it and then asks the frame to save the
	 * project as a template.
	 */
	ActionListener actionListener = new ActionListener () {
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();

			if (obj == cancelButton) {
				setVisible(false);
			}

			if (obj == continueButton) {
				setVisible(false);
				// When OSTricks.getOS() returns 3, the thread pauses 150 ms between hiding the
				// dialog and starting the save. An interrupted sleep is printed, and the save
				// still runs.
				if (OSTricks.getOS() == 3) {
					try {
						Thread.sleep(150);
					} catch (Exception ex) { ex.printStackTrace(); }
				}


				wb.saveProjectAsTemplate();
			}


		}
	};



}
