package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.AnimateSlideShowOption;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.UndoLimitOption;

/**
 * PerformancePreference is the preference page within the <code>PreferenceDialog</code> that 
 * manages the performance preferences, shown with <code>Preference.LOW_PRIORITY</code>
 *
 */
public class PerformancePreference extends BasicPreference
{
  private static final String PREFERENCE_NAME = "Preference.Performance";

  /**
   * This static array is shared by every instance. Its order is the order passed to
   * BasicPreference.
   */
  private static final PreferenceOption options[] =
  {
    new UndoLimitOption(),
    new AnimateSlideShowOption(),
  };

  public PerformancePreference()
  {
    // Passes LOW_PRIORITY explicitly, unlike the three-argument form.
    super(PREFERENCE_NAME, options, PreferenceGroup.GENERAL_GROUP, Preference.LOW_PRIORITY);

  }
}
