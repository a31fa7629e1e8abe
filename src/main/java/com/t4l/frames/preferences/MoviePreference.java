package com.t4l.frames.preferences;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.general.BasicPreference;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;

/**
 * How pictures and movie frames that are brought into an animation fit its frames:
 * Frames.scaleToFit scales them to the frame size, and Frames.scaleProportionally keeps their
 * proportions. Both are on by default, as FRWindow reads them.
 */
public class MoviePreference extends BasicPreference
{
	public static final String SCALE_TO_FIT_KEY = "Frames.scaleToFit";
	public static final String SCALE_PROPORTIONALLY_KEY = "Frames.scaleProportionally";

	private static final String PREFERENCE_NAME = "Preference.Movie";

	public MoviePreference()
	{
		super(PREFERENCE_NAME, new PreferenceOption[] {
			new BooleanOption(SCALE_TO_FIT_KEY, "prefsScaleToFit", "prefsScaleToFitTip", true),
			new BooleanOption(SCALE_PROPORTIONALLY_KEY, "prefsScaleProportionally", "prefsScaleProportionallyTip", true)
		}, PreferenceGroup.GENERAL_GROUP);
	}
}
