/*
 * Preference page in the general group that shows the quick-print and full-print options under the
 * prefsPrint name key, leaving layout and storage to BasicPreference.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.PrintFullOption;
import com.t4l.prefs.options.QuickPrintOption;

public class PrintHandlingPreference extends BasicPreference
{
  private static final String PRINT           = "prefsPrint";

  private static final PreferenceOption options[] =
  {
    new QuickPrintOption(),
    new PrintFullOption(),
  };

  public PrintHandlingPreference()
  {
    super(PRINT, options, PreferenceGroup.GENERAL_GROUP);

  }
}
