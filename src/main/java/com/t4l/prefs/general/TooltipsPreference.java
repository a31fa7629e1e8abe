package com.t4l.prefs.general;

import com.t4l.plaf.PrefToolTipUI;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;

import javax.swing.ToolTipManager;

/**
 * The page that turns tool tips on or off. The value is stored under
 * PrefToolTipUI.SHOW_TOOL_TIPS_KEY, which PrefToolTipUI applies at start, and a save applies it
 * at once.
 */
public class TooltipsPreference extends BasicPreference
{
	private static final String PREFERENCE_NAME = "Preference.Tooltips";

	private final boolean defaultValue;

	/**
	 * @param defaultValue the state shown while nothing is stored.
	 */
	public TooltipsPreference(boolean defaultValue)
	{
		super(PREFERENCE_NAME, new PreferenceOption[] {
			new BooleanOption(PrefToolTipUI.SHOW_TOOL_TIPS_KEY, "prefsShowTooltips", "prefsShowTooltipsTip", defaultValue)
		}, PreferenceGroup.ACCESSIBILITY_GROUP);
		this.defaultValue = defaultValue;
	}

	public boolean save()
	{
		boolean saved = super.save();
		ToolTipManager.sharedInstance().setEnabled(
			PreferenceManager.roaming.getBoolean(PrefToolTipUI.SHOW_TOOL_TIPS_KEY, defaultValue));
		return saved;
	}
}
