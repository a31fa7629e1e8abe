/*
 * Base for preference pages made of a fixed array of PreferenceOption objects. The constructor
 * stacks each option's component in one column, and isDirty, load, save and locale updates are
 * passed to every option in array order. Subclasses supply the string-table key for the page name,
 * the options, the group and, optionally, a priority that otherwise defaults to MED_PRIORITY.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JPanel;

public abstract class BasicPreference extends Preference
{
	private static Strings strings = Strings.getDefaultStrings();
 
	private String preferenceNameKey;
	private PreferenceOption[] options;
	private JPanel panel;
	private int priority;
	
	public BasicPreference(String preferenceNameKey, PreferenceOption[] o, PreferenceGroup group, int priorityValue)
	{
		super(strings.get(preferenceNameKey), group);
		this.preferenceNameKey = preferenceNameKey;
		this.options = o;
		this.priority = priorityValue;
		// Runs during construction, so the options array must already be complete and non-null.
		buildPanel();
	}
	
	public BasicPreference(String preferenceNameKey, PreferenceOption[] o, PreferenceGroup group)
	{
		this(preferenceNameKey, o, group, Preference.MED_PRIORITY);
	}
	
	public int getPriority() {
		return priority;
	}
	
	private void buildPanel()
	{
		panel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.gridx=0;
		c.gridy=0;
		c.anchor = GridBagConstraints.LINE_START;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(3, 3, 3, 0);
		
		for (int i=0; i<options.length; i++)
		{
			panel.add(options[i].getComponent(), c);
			c.gridy++;
		}
		// A weighted empty panel after the last option takes up the extra room so the options stay
		// at the top left.
		c.weightx=1.0;
		c.gridx++;
		c.insets = new Insets(0, 3, 0, 0);
		c.weighty=1.0;
		c.weightx=1.0;
		panel.add(new JPanel(), c);
	}

	public boolean isDirty()
	{
		for (int i=0; i<options.length; i++)
		{
			if (options[i].isDirty())
			{
				return true;
			}
		}
		return false;
	}

	public void load()
	{
		for (int i=0; i<options.length; i++)
		{
			options[i].load();
		}
	}

	public boolean save()
	{
		boolean saved = true;
		for (int i=0; i<options.length; i++)
		{
			// save() is called before the && so every option is saved even after an earlier one
			// returns false; the result is false if any of them failed.
			saved = (options[i].save() && saved);
		}
		return saved;
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public void updatePreferenceLocale(Locale l)
	{
		strings.setLocale(l);
		// Refreshes the inherited display name from the stored key in the new locale.
		this.name=strings.get(preferenceNameKey);
		for (int i = 0; i<options.length; i++) {
			options[i].updatePreferenceLocale(l);
		}
	}


}
