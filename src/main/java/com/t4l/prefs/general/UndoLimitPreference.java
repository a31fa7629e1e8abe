package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.UndoLimitOption;

/**
 * The page that sets how many actions can be undone. ActionManager reads the value under
 * prefKey and follows its changes.
 */
public class UndoLimitPreference extends BasicPreference
{
	/**
	 * The roaming key of the undo limit, stored as a whole number.
	 */
	public static final String prefKey = "undo.limit";

	private static final String PREFERENCE_NAME = "Preference.UndoLimit";

	public UndoLimitPreference()
	{
		super(PREFERENCE_NAME, new PreferenceOption[] {new UndoLimitOption()}, PreferenceGroup.GENERAL_GROUP);
	}
}
