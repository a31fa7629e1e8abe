package com.t4l.prefs.options;

import com.t4l.prefs.general.UndoLimitPreference;

/**
 * Defines how many actions can be undone. The value is stored as text under
 * UndoLimitPreference.prefKey, which ActionManager reads as a long.
 */
public class UndoLimitOption extends ComboBoxOption {

    private static final String LABEL_KEY = "prefsUndoLimitLabel";

    private static final String TOOLTIP_KEY = "prefsUndoLimitTooltip";

    private static final PreferenceOptionValue OPTION_VALUES[] = {
            new PreferenceOptionValue("10", "prefsUndoLimit10"),
            new PreferenceOptionValue("25", "prefsUndoLimit25"),
            new PreferenceOptionValue("50", "prefsUndoLimit50"),
            new PreferenceOptionValue("100", "prefsUndoLimit100") };

    /** 50, ActionManager's own default. */
    private static final int DEFAULT_INDEX = 2;

    public UndoLimitOption() {
        super(UndoLimitPreference.prefKey, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
    }
}
