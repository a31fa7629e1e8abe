/*
 * Offers one checkbox for the roaming boolean dialog.font.large, which defaults to false when
 * unset. load both sets the box state and enables the box only if the roaming store can be
 * written. isDirty compares the box with the stored value, and save writes the box state back.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class LargerDialogFontSizePreference extends Preference
{
	static Strings strings = Strings.getDefaultStrings();
	JPanel panel;
	JCheckBox largeDialogFont = new JCheckBox(strings.get("prefsLargerFontSize"));
	private final float defaultFontSize = UIManager.getFont("Panel.font").getSize2D();

	public LargerDialogFontSizePreference()
	{
		super(strings.get("Preference.DialogFontSize"), PreferenceGroup.ACCESSIBILITY_GROUP);
		
		largeDialogFont.setToolTipText(strings.get("prefsLargerFontSizeTooltip"));

		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx=0;
		c.gridy=0;
		c.weightx=0.0;
		// The checkbox stretches across its row; the weightx of 1.0 that follows overrides the 0.0
		// set just above.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx=1.0;
		panel.add(largeDialogFont, c);
		c.gridy++;
		c.weighty = 1.0;
		c.weightx = 1.0;
		panel.add(new JPanel(), c); // gobble up empty space
	}
	

	public JPanel getPanel()
	{
		return panel;
	}

	public void load() throws Exception
	{
		// A read-only roaming store leaves the box visible but disabled, showing the stored or
		// default value.
		largeDialogFont.setEnabled(PreferenceManager.roaming.canWrite());
		largeDialogFont.setSelected(PreferenceManager.roaming.getBoolean("dialog.font.large", false));
	}

	public boolean isDirty()
	{
		if (largeDialogFont.isSelected() != PreferenceManager.roaming.getBoolean("dialog.font.large", false))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean save() throws Exception
	{
		PreferenceManager.roaming.setBoolean("dialog.font.large", largeDialogFont.isSelected());
				
		return true;
	}

	public void updatePreferenceLocale(Locale l)
	{
		strings.setLocale(l);
		this.name=strings.get("Preference.DialogFontSize");
		// Updates the existing checkbox text and tooltip in place, along with the page name.
		largeDialogFont.setText(strings.get("prefsLargerFontSize"));
		largeDialogFont.setToolTipText(strings.get("prefsLargerFontSizeTooltip"));
	}


}
