/*
 * Edits two SWF export settings, JPEG quality and degradation, held in preferences as floats from
 * 0 to 1 and shown as sliders from 0 to 100. The constructor fills in texts, lays out the form,
 * loads the stored values and wires both buttons to one listener. OK writes the slider values
 * back, and Cancel reloads the stored values so unsaved slider moves are dropped; both then hide
 * the dialog.
 */
package com.t4l.animation.export;

import com.t4l.i18n.Localizable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

class SWFJPEGDialog extends JDialog implements Localizable {

	JLabel qualityLabel = new JLabel();

	JLabel degradationLabel = new JLabel();

	JSlider qualitySlider = new JSlider();

	JSlider degradationSlider = new JSlider();

	JButton cancelButton = new JButton();

	JButton okButton = new JButton();

	JLabel highLabel1 = new JLabel();

	JLabel highLabel2 = new JLabel();

	JLabel lowLabel1 = new JLabel();

	JLabel lowLabel2 = new JLabel();

	PreferenceManager prefs;

	public SWFJPEGDialog(JFrame host, PreferenceManager prefs) {
		super(host);
		this.prefs = prefs;
		// Texts are set before layout so pack at the end measures labels that already hold their
		// text.
		updateLocale(null);

		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		JPanel buttons = new JPanel(new GridBagLayout());
		JPanel panel = new JPanel(new GridBagLayout());

		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		c.fill = GridBagConstraints.HORIZONTAL;
		// Labels and sliders span both columns; each low/high pair below splits them, low at the
		// west edge and high at the east.
		c.gridwidth = 2;

		panel.add(qualityLabel, c);
		c.gridy++;
		panel.add(qualitySlider, c);
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
		panel.add(lowLabel1, c);
		c.gridx++;
		c.anchor = GridBagConstraints.EAST;
		panel.add(highLabel1, c);
		c.gridx = 0;
		c.gridy++;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 2;
		panel.add(degradationLabel, c);
		c.gridy++;
		panel.add(degradationSlider, c);
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
		panel.add(lowLabel2, c);
		c.gridx++;
		c.anchor = GridBagConstraints.EAST;
		panel.add(highLabel2, c);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(6, 6, 6, 6);
		getContentPane().add(panel, c);
		c.gridy++;
		getContentPane().add(buttons, c);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.NONE;
		// The empty filler panel has weightx 1, so any spare width in the button row goes to it,
		// left of Cancel and OK.
		buttons.add(new JPanel(), c);
		c.gridx++;
		c.weightx = 0;
		buttons.add(cancelButton, c);
		c.gridx++;
		buttons.add(okButton, c);

		// One 10-point font is derived once and copied to the other three end labels.
		highLabel1.setFont(highLabel1.getFont().deriveFont(10.0f));
		highLabel2.setFont(highLabel1.getFont());
		lowLabel1.setFont(highLabel1.getFont());
		lowLabel2.setFont(highLabel1.getFont());

		loadSettings();

		// actionListener is a field initializer, which runs before this constructor body, so it is
		// already set here.
		cancelButton.addActionListener(actionListener);
		okButton.addActionListener(actionListener);

		pack();
		// Pressing Enter triggers OK and so saves the sliders.
		getRootPane().setDefaultButton(okButton);

		setLocationRelativeTo(null);

		setResizable(false);
	}

	ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();

			if (src == okButton) {
				saveSettings();
			} else if (src == cancelButton) {
				loadSettings();
			}
			setVisible(false);
		}

	};

	public void loadSettings() {
		// The cast truncates, so a stored 0.5 shows as 50 and fractions below one slider step are
		// dropped.
		int quality = (int) (prefs.getFloat("swf.export.jpegQuality", 0.70f) * 100);
		qualitySlider.setValue(quality);

		int degradation = (int) (prefs.getFloat("swf.export.degradation", 0.5f) * 100);
		degradationSlider.setValue(degradation);
	}

	public void saveSettings() {
		// Reverses loadSettings: a slider value of 70 is stored as 0.7.
		float quality = (float) qualitySlider.getValue();
		quality /= 100.0f;
		prefs.setFloat("swf.export.jpegQuality", quality);

		float degradation = (float) degradationSlider.getValue();
		degradation /= 100.0f;
		prefs.setFloat("swf.export.degradation", degradation);
	}

	public void updateLocale(Locale l) {
		// Every text comes from the default string table; both low labels share one key, and both
		// high labels share another.
		setTitle(Strings.getDefaultStrings().get("flash.export.dialogTitle"));
		qualityLabel.setText(Strings.getDefaultStrings().get("flash.export.jpegQuality"));
		degradationLabel.setText(Strings.getDefaultStrings().get("flash.export.degradation"));

		qualitySlider.setToolTipText(Strings.getDefaultStrings().get("flash.export.qualitySliderTip"));
		degradationSlider.setToolTipText(Strings.getDefaultStrings().get("flash.export.degradationSliderTip"));

		lowLabel1.setText(Strings.getDefaultStrings().get("ImageToolkitEditor.LowQualityLabel"));
		lowLabel2.setText(Strings.getDefaultStrings().get("ImageToolkitEditor.LowQualityLabel"));
		highLabel1.setText(Strings.getDefaultStrings().get("ImageToolkitEditor.HighQualityLabel"));
		highLabel2.setText(Strings.getDefaultStrings().get("ImageToolkitEditor.HighQualityLabel"));
		okButton.setText(Strings.getDefaultStrings().get("OK"));
		cancelButton.setText(Strings.getDefaultStrings().get("cancel"));
	}
}
