/*
 * Single-option general-group page that wraps one LanguageOption, given LOW_PRIORITY and titled
 * from the Preference.Language string key.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.LanguageOption;
import com.t4l.prefs.options.PreferenceOption;

public class LanguagePreference extends BasicPreference
{
	private static final String LANGUAGE_PREFERENCE_NAME = "Preference.Language";
	private static final PreferenceOption[] options = {new LanguageOption()};
	

	public LanguagePreference()
	{
		super(LANGUAGE_PREFERENCE_NAME, options, PreferenceGroup.GENERAL_GROUP, Preference.LOW_PRIORITY);
	}
	
	
}
