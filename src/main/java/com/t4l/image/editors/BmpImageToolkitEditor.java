/*
 * Builds a settings panel for BMP output that only shows a localized description above a
 * separator, with an empty filler row taking the spare height. There are no options, so
 * getSettings returns a new empty table and the save and restore methods do nothing. The
 * constructor fills the description by calling updateLocale, which ignores its locale argument and
 * rereads the text through getDescription.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class BmpImageToolkitEditor extends ImageToolkitEditor {

	/**
	 * Set once in the constructor; getDescription uses it to choose between the basic and the full
	 * description key.
	 */
	boolean basicText;

	public BmpImageToolkitEditor(boolean useBasicText) {
		basicText = useBasicText;

		this.setLayout(new GridBagLayout());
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

		// The filler row takes all extra vertical space (weighty 1), which keeps the description
		// and separator packed at the top.
		gbc.anchor = GridBagConstraints.CENTER; gbc.gridy++;
		gbc.weighty = 1;
		JPanel fluff = new JPanel();
		this.add(fluff, gbc);
		fluff.setOpaque(false);

		updateLocale(null);
	}

	public String getDescription() {
		String r = null;
		if (basicText) {
			r = Strings.getDefaultStrings().getString("ImageToolkitEditor.BMPDescriptionBasic");
		}
		else {
			r = Strings.getDefaultStrings().getString("ImageToolkitEditor.BMPDescription");
		}
		return r;
	}

	public String getFileSuffix() {
		return "BMP";
	}

	public void saveSettings() {
	}

	public void restoreSavedSettings() {
	}

	public Map getSettings() {
		return new Hashtable();
	}

	public void updateLocale(Locale l) {
		description.setText(getDescription());
	}

}
