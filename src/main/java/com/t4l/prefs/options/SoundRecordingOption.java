/*
 * Declares a combo box preference that stores one of three audio quality values under
 * "sound.recording", showing each as a localized low, medium or high label.
 */
package com.t4l.prefs.options;

import com.t4l.audio.AudioUtilities;

/**
 * Defines the sound recording preference options
 */
public class SoundRecordingOption extends ComboBoxOption {

    private static final String KEY = "sound.recording";

    private static final String LABEL_KEY = "prefsSoundRecordingLabel";

    private static final String TOOLTIP_KEY = "prefsSoundRecordingTooltip";

    private static final PreferenceOptionValue OPTION_VALUES[] = {
            new PreferenceOptionValue(AudioUtilities.VALUE_QUALITY_LOW, "prefsSoundRecordingLow"),
            new PreferenceOptionValue(AudioUtilities.VALUE_QUALITY_MED, "prefsSoundRecordingMedium"),
            new PreferenceOptionValue(AudioUtilities.VALUE_QUALITY_HIGH, "prefsSoundRecordingHigh") };

    /**
     * When the stored string matches none of the values, load selects index 0, the low-quality
     * entry.
     */
    private static final int DEFAULT_INDEX = 0;

    public SoundRecordingOption() {
        super(KEY, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
    }
}
