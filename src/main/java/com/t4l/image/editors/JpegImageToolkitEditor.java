/*
 * Builds the JPEG export settings panel: a description, an optional preset combo box, and a 0 to
 * 100 quality slider with small-file and large-file captions under its ends. Two scales are in
 * use: the slider value s and the stored quality q, where q = (s + 35) / 1.35 and s is about q *
 * 1.35 - 35. getSettings and change events report q / 100, while the preferences store q itself.
 * The combo box and the slider update each other, and the adjustingValue counter keeps that from
 * looping.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JpegImageToolkitEditor extends ImageToolkitEditor {

	String TITLE = "JPG";
	JLabel smallLabel;
	JLabel largeLabel;
	/**
	 * These labels are read once per instance; the combo box items are these same strings, and the
	 * item listener matches the selection against them with equals.
	 */
	String QUALITY = Strings.getDefaultStrings().getString("ImageToolkitEditor.QualityLabel");
	String BEST = Strings.getDefaultStrings().getString("ImageToolkitEditor.BestQualityLabel");
	String HIGH = Strings.getDefaultStrings().getString("ImageToolkitEditor.HighQualityLabel");
	String MEDIUM = Strings.getDefaultStrings().getString("ImageToolkitEditor.MediumQualityLabel");
	String LOW = Strings.getDefaultStrings().getString("ImageToolkitEditor.LowQualityLabel");

	boolean useBasicText = false;
	FloatSlider slider;
	JComboBox qualityChooser;
	JSeparator separator;

	/**
	 * Above zero while one control is pushing a value into the other. updateQualityChooser and the
	 * combo listener both return early then, so a preset pick is not remapped by the slider change
	 * it causes.
	 */
	int adjustingValue = 0;

	public JpegImageToolkitEditor(boolean useBasicText, boolean includeComboBox) {
		this.setLayout(new GridBagLayout());

		this.useBasicText = useBasicText;

		slider = new FloatSlider(0f, 100f);
		String[] items = {BEST, HIGH, MEDIUM, LOW};
		qualityChooser = new JComboBox(items);
		qualityChooser.setToolTipText(Strings.getDefaultStrings().getString("JpegImageToolkitEditor.CompressionMenuTip"));

		// Runs before any listener is attached, so the combo box starts on the band of the
		// slider's initial value without firing an item event.
		updateQualityChooser();

		slider.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				// This reports the quality on the stored scale, as getSettings does, so a slider at
				// 73 gives 0.8. Old and new values are equal.
				firePropertyChangeListeners("JPEG Quality", new Float(getJPEGCompression() / 100), new Float(getJPEGCompression() / 100));
				updateQualityChooser();
			}
		});

		qualityChooser.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (adjustingValue > 0) {
					return;
				}
				adjustingValue++;
				// Fallback used when the selection matches none of the four labels.
				int compression = 50;
				String sel = (String) qualityChooser.getSelectedItem();
				if (sel.equals(BEST)) {
					compression = 100;
				}
				else if (sel.equals(HIGH)) {
					compression = 70;
				}
				else if (sel.equals(MEDIUM)) {
					compression = 40;
				}
				else if (sel.equals(LOW)) {
					compression = 10;
				}
				// Setting the slider fires its change listener, which sends the event; that
				// listener's call to updateQualityChooser returns at once because adjustingValue
				// is still raised.
				slider.setFloatValue(compression);
				adjustingValue--;
			}
		});

		Insets normalInsets = Editor.normalInsets;
		Insets separatorInsets = new Insets(5, 0, 15, 0);
		separator = new JSeparator(SwingConstants.HORIZONTAL);

		GridBagConstraints gbc;
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = normalInsets;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		{
			this.add(description, gbc);
		}
		gbc.insets = separatorInsets;
		gbc.gridy = 1;
		this.add(separator, gbc);

		gbc.insets = normalInsets;

		if (includeComboBox) {
			gbc.gridwidth = 1;
			gbc.gridy = 2; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
			this.add(new JLabel(QUALITY), gbc);
			gbc.gridx = 1; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
			this.add(qualityChooser, gbc);
		}

		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 2;
		gbc.gridx = 0; gbc.gridy = 3;
		this.add(slider, gbc);

		smallLabel = new JLabel();
		largeLabel = new JLabel();

		gbc.gridy++;
		// A top inset of zero keeps the captions close to the slider.
		gbc.insets = new Insets(0, normalInsets.left, normalInsets.bottom, normalInsets.right);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		this.add(smallLabel, gbc); gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		this.add(largeLabel, gbc);

		gbc.anchor = GridBagConstraints.CENTER; gbc.gridy++;
		gbc.weighty = 1;
		JPanel fluff = new JPanel();
		this.add(fluff, gbc);
		fluff.setOpaque(false);

		restoreSavedSettings();
		updateLocale(null);
	}

	public void setDescriptionVisible(boolean b) {
		super.setDescriptionVisible(b);
		separator.setVisible(b);
	}

	public void restoreSavedSettings() {
		float scalecompresssion = PreferenceManager.roaming.getFloat("jpegimagetoolkit.jpegFrameExport.compression", 80);
		// Converts stored quality to a slider position, rounding half up; the default 80 gives 80
		// * 1.35 - 35 + 0.5 = 73.5, which truncates to 73.
		int compression = (int) (scalecompresssion  * 1.35 - 35 + 0.5);
		slider.setFloatValue(compression);
	}

	public String getDescription() {
		String r = null;
		if (useBasicText) {
			r = Strings.getDefaultStrings().getString("ImageToolkitEditor.JPGDescriptionBasic");
		}
		else {
			r = Strings.getDefaultStrings().getString("ImageToolkitEditor.JPGDescription");
		}
		return r;
	}

	private void updateQualityChooser() {
		if (adjustingValue > 0) {
			return;
		}
		adjustingValue++;
		// Rounds the slider value to an int and picks a band: 0 to 20 is LOW, 21 to 50 MEDIUM, 51
		// to 80 HIGH, and anything above is BEST. Each preset's slider value (10, 40, 70, 100)
		// falls in its own band.
		int compression = (int)(slider.getFloatValue() + 0.5);
		if (compression <= 20) {
			qualityChooser.setSelectedItem(LOW);
		}
		else if (compression <= 50) {
			qualityChooser.setSelectedItem(MEDIUM);
		}
		else if (compression <= 80) {
			qualityChooser.setSelectedItem(HIGH);
		}
		else {
			qualityChooser.setSelectedItem(BEST);
		}
		adjustingValue--;
	}

	public Map getSettings() {
		Hashtable t = new Hashtable();
		t.put("JPEG Quality", new Float(getJPEGCompression() /100));
		return t;
	}

	private float getJPEGCompression() {
	    // Inverse of the mapping in restoreSavedSettings; for example, the MEDIUM preset at 40
	    // gives 75 / 1.35, about 55.6.
	    return (float)((double)(slider.getFloatValue() + 35) / 1.35);
	}

	public String getFileSuffix() {
		return "JPG";
	}

	public void saveSettings() {
		// Saves on the stored scale rather than the slider position, so restoreSavedSettings must
		// apply the inverse conversion.
		PreferenceManager.roaming.setFloat("jpegimagetoolkit.jpegFrameExport.compression", getJPEGCompression());
	}

	public void updateLocale(Locale l) {
		description.setText(getDescription());
		slider.setToolTipText(Strings.getDefaultStrings().getString("JpegImageToolkitEditor.CompressionSliderTip"));
		smallLabel.setText(Strings.getDefaultStrings().getString("ImageToolkitEditor.SmallFileInformationLabel"));
		largeLabel.setText(Strings.getDefaultStrings().getString("ImageToolkitEditor.LargeFileInformationLabel"));
	}

}
