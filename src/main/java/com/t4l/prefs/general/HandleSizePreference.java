/*
 * Edits the roaming float controlSize through a 0 to 100 slider, defaulting to 10 when unset. load
 * rounds the stored float to the nearest integer and clamps it into the slider range. isDirty
 * compares the slider with the rounded stored value, and save writes the slider position back as a
 * float.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.BetterSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class HandleSizePreference extends Preference
{
	static Strings strings = Strings.getDefaultStrings();
	JPanel panel;
	JSlider controlSize = new BetterSlider(0, 100);
	JLabel label = new JLabel(strings.get("prefsHandleSize"));

	public HandleSizePreference()
	{
		super(strings.get("Preference.HandleSize"), PreferenceGroup.ACCESSIBILITY_GROUP);
		
		controlSize.setToolTipText(strings.get("prefsHandleSizeTooltip"));

		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx=0;
		c.gridy=0;
		c.weightx=0.0;
		c.weighty=0.0;
		panel.add(label, c);
		c.gridx++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx=1.0;
		panel.add(controlSize, c);
}

	public JPanel getPanel()
	{
		return panel;
	}

	public void load() throws Exception
	{
		// Adding .5 before the cast rounds non-negative values: 37.6 becomes 38 and 37.4 becomes
		// 37; the next line clamps a value such as 150 down to 100.
		int i = (int)(PreferenceManager.roaming.getFloat("controlSize", 10.0f) + .5f);
		controlSize.setValue(Math.max(controlSize.getMinimum(), Math.min(controlSize.getMaximum(), i)));
	}

	public boolean isDirty()
	{
		int f = controlSize.getValue();
		// Rounded the same way as in load but not clamped, so a stored 150 reads as dirty against
		// a slider showing 100.
		int i = (int)(PreferenceManager.roaming.getFloat("controlSize", 10.0f) + .5f);
		if (f != i)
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
		float f = controlSize.getValue();
		PreferenceManager.roaming.setFloat("controlSize", f);
		return true;
	}

	public void updatePreferenceLocale(Locale l)
	{
		strings.setLocale(l);
		this.name=strings.get("Preference.HandleSize");
		// Relabels the live components as well, so the page switches language without being
		// rebuilt.
		label.setText(strings.get("prefsHandleSize"));
		controlSize.setToolTipText(strings.get("prefsHandleSizeTooltip"));
	}


}
