/*
 * Builds the PNG export settings panel: a description and an optional transparency checkbox. Each
 * flip of the checkbox is passed to the property-change listeners of ImageToolkitEditor under the
 * same key that getSettings uses. The constructor sets the checkbox from the caller's default and
 * does not read preferences. restoreSavedSettings and saveSettings load and store the choice in
 * the roaming preferences, with true when nothing is saved. updateLocale refreshes the checkbox
 * and description text on the Swing event thread.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PngImageToolkitEditor extends ImageToolkitEditor {

	boolean basicText;
	JCheckBox checkBox;

	public PngImageToolkitEditor(boolean useBasicText, boolean includeTransparencyOption, boolean transparencyOnByDefault) {
		this.setLayout(new GridBagLayout());
		this.basicText = useBasicText;

		boolean transparency = transparencyOnByDefault;

		// Text and tooltip are set here and again by updateRunnable, so both places must use the
		// same keys.
		checkBox = new JCheckBox(Strings.getDefaultStrings().getString("ImageToolkitEditor.TransparencyLabel"));
		checkBox.setSelected(transparency);
		checkBox.setToolTipText(Strings.getDefaultStrings().getString("ToolkitEditor.TransparencyCheckboxTip"));
		checkBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				boolean b = checkBox.isSelected();
				// An item event comes only when the selection flips, so the old value is the
				// opposite of the current selection.
				firePropertyChangeListeners("Transparent Background", new Boolean(!b), new Boolean(b));
			}
		});

		Insets normalInsets = Editor.normalInsets;
		Insets separatorInsets = new Insets(5, 0, 15, 0);
		JSeparator separator;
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

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.gridwidth = 2;
		// When the option is left out the checkbox still exists, and its state still goes into
		// getSettings and saveSettings.
		if (includeTransparencyOption) {
			this.add(checkBox, gbc);
		}

		gbc.anchor = GridBagConstraints.CENTER; gbc.gridy++;
		gbc.weighty = 1;
		JPanel fluff = new JPanel();
		this.add(fluff, gbc);
		fluff.setOpaque(false);

		// Must come after the checkbox is created, because updateRunnable reads it.
		updateLocale(null);

	}

	/**
	 * Separate from getFileSuffix, although both return the same text.
	 */
	public String getTitle() {
		return "PNG";
	}

	public String getDescription() {
		String r = null;
		if (basicText) {
			r = Strings.getDefaultStrings().getString("ImageToolkitEditor.PNGDescriptionBasic");
		}
		else {
			r = Strings.getDefaultStrings().getString("ImageToolkitEditor.PNGDescription");
		}
		return r;
	}

	public void saveSettings() {
		PreferenceManager.roaming.setBoolean("pngimagetoolkiteditor.background",checkBox.isSelected());
	}

	public void restoreSavedSettings() {
		boolean b = PreferenceManager.roaming.getBoolean("pngimagetoolkiteditor.background",true);
		checkBox.setSelected(b);
	}

	public Map getSettings() {
		Hashtable table = new Hashtable();
		table.put("Transparent Background", new Boolean(checkBox.isSelected()));
		return table;
	}

	public String getFileSuffix() {
		return "PNG";
	}

	/**
	 * Created as a field initializer, before the constructor body runs, so it already exists when
	 * the constructor calls updateLocale.
	 */
	Runnable updateRunnable = new Runnable() {
		public void run() {
			checkBox.setText(Strings.getDefaultStrings().getString("ImageToolkitEditor.TransparencyLabel"));
			checkBox.setToolTipText(Strings.getDefaultStrings().getString("ToolkitEditor.TransparencyCheckboxTip"));
			description.setText(getDescription());

		}
	};

	public void updateLocale(Locale l) {
		// Off the event thread the work is queued with invokeLater, so the text may change after
		// updateLocale returns.
		if (SwingUtilities.isEventDispatchThread()) {
			updateRunnable.run();
		}
		else {
			SwingUtilities.invokeLater(updateRunnable);
		}
	}
}
