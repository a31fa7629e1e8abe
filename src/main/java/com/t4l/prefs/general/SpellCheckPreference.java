package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.spell.SpellCheck;

/**
 * The page that turns spell checking as you type on or off. Text boxes read
 * SpellCheck.INLINE_SPELLHECK_PREF_KEY before marking misspelled words.
 */
public class SpellCheckPreference extends BasicPreference
{
	private static final String PREFERENCE_NAME = "Preference.SpellCheck";

	/**
	 * @param defaultValue the state shown while nothing is stored.
	 */
	public SpellCheckPreference(boolean defaultValue)
	{
		super(PREFERENCE_NAME, new PreferenceOption[] {
			new BooleanOption(SpellCheck.INLINE_SPELLHECK_PREF_KEY, "prefsSpellCheckInline", "prefsSpellCheckInlineTip", defaultValue)
		}, PreferenceGroup.SPELLCHECK_GROUP);
	}
}
