/*
 * Builds the GIF export settings panel: a description, a slider for the number of colors with a
 * small numeric label under it, and an optional transparency checkbox. The slider and checkbox
 * listeners pass each change to the property-change listeners of ImageToolkitEditor, and
 * getSettings reports the same two values under the same keys those events use. The constructor
 * lays out the rows, loads saved preferences, fills the localized text, and then applies the
 * caller's transparency default. saveSettings and restoreSavedSettings keep both values in the
 * roaming preferences.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.BetterSlider;
import com.t4l.util.Strings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GifImageToolkitEditor extends ImageToolkitEditor {

	public String getFileSuffix() {
		return "GIF";
	}

	boolean useBasicText;
	boolean includeTransparencyCheckbox;

	JSlider slider;
	JLabel sliderLabel;
	JLabel colorLabel;
	JCheckBox checkBox;
	JSeparator separator;

	public Map getSettings() {
		Hashtable t = new Hashtable();
		// These keys must match the property names the constructor's listeners fire, so that
		// callers can read settings and events the same way.
		t.put(ImageToolkit.KEY_NUMBER_OF_COLORS, new Integer(slider.getValue()));
		t.put("Transparent Background", new Boolean(checkBox.isSelected()));
		return t;
	}

	public void updateLocale(Locale l) {
		checkBox.setText(Strings.getDefaultStrings().getString("ImageToolkitEditor.TransparencyLabel"));
		checkBox.setToolTipText(Strings.getDefaultStrings().getString("ToolkitEditor.TransparencyCheckboxTip"));
		description.setText(getDescription());
		colorLabel.setText(Strings.getDefaultStrings().get("ImageToolkitEditor.ColorsLabel"));
		slider.setToolTipText(Strings.getDefaultStrings().getString("GifImageToolkitEditor.ColorsSliderTip"));
		updateSliderLabel();
	}

	public void saveSettings() {
		PreferenceManager.roaming.setInt("gifimagetoolkit.colors", slider.getValue());
		PreferenceManager.roaming.setBoolean("gifimagetoolkiteditor.background",checkBox.isSelected());
	}

	public void restoreSavedSettings() {
		// Clamps the stored count to 2..256 before it reaches the slider: a missing value gives
		// 256, a stored 1 becomes 2, and a stored 300 becomes 256.
		int colors = Math.max(2,PreferenceManager.roaming.getInt("gifimagetoolkit.colors", 256));
		colors = Math.min(256, colors);
		slider.setValue(colors);
		// This key has a different prefix from the colors key, and saveSettings writes the same
		// literal, so the two must change together.
		boolean b = PreferenceManager.roaming.getBoolean("gifimagetoolkiteditor.background",true);

		checkBox.setSelected(b);
	}

	/**
	 * @param useBasicText whether the basic description text is used
	 * @param includeTransparencyCheckbox should the transparency checkbox be included
	 * @param useTransparencyByDefault true <=> checked; false <=> unchecked
	 */
	public GifImageToolkitEditor(boolean useBasicText, boolean includeTransparencyCheckbox, boolean useTransparencyByDefault) {
		this.setLayout(new GridBagLayout());
		this.useBasicText = useBasicText;
		this.checkBox = new JCheckBox();

		slider = new BetterSlider(32, 256, 256);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateSliderLabel();
				// Old and new values are both the current slider value, so listeners learn the new
				// count but not the previous one.
				firePropertyChangeListeners(ImageToolkit.KEY_NUMBER_OF_COLORS, new Integer(slider.getValue()), new Integer(slider.getValue()));
			}

		});
		checkBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				firePropertyChangeListeners("Transparent Background", new Boolean(!checkBox.isSelected()), new Boolean(checkBox.isSelected()));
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

		colorLabel = new JLabel();
		gbc.insets = normalInsets;
		gbc.gridwidth = 1;
		gbc.gridy = 2;
		gbc.weightx = 0.0;
		this.add(colorLabel, gbc);

		// Starts at 256 and is kept in step by updateSliderLabel, which both updateLocale and the
		// slider listener call; its font is two points smaller than the label default.
		sliderLabel = new JLabel("" + 256);
		Font labelFont = sliderLabel.getFont();
		sliderLabel.setFont(labelFont.deriveFont(labelFont.getSize2D() - 2));

		gbc.gridx = 1;
		gbc.weightx = 1;
		this.add(slider, gbc);

		gbc.gridy++;
		this.add(sliderLabel, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.gridwidth = 2;
		// When the checkbox is left out it still exists, so its state is still saved and reported
		// by getSettings.
		if (includeTransparencyCheckbox) {
			this.add(checkBox, gbc);
		}

		gbc.anchor = GridBagConstraints.CENTER; gbc.gridy++;
		gbc.weighty = 1;
		JPanel fluff = new JPanel();
		this.add(fluff, gbc);
		fluff.setOpaque(false);

		restoreSavedSettings();
		updateLocale(null);

		// Runs after restoreSavedSettings, so the caller's default replaces the saved transparency
		// choice while the saved color count stays.
		checkBox.setSelected(useTransparencyByDefault);
	}

	public void setDescriptionVisible(boolean b) {
		// Hides the separator along with the description so no stray rule stays at the top.
		separator.setVisible(b);
		super.setDescriptionVisible(b);
	}

	private void updateSliderLabel() {
		sliderLabel.setText(Integer.toString(slider.getValue()));
	}

	public String getDescription() {
		String r = null;
		if (useBasicText) {
			r = Strings.getDefaultStrings().getString("ImageToolkitEditor.GIFDescriptionBasic");
		}
		else {
			r = Strings.getDefaultStrings().getString("ImageToolkitEditor.GIFDescription");
		}
		return r;
	}

}
