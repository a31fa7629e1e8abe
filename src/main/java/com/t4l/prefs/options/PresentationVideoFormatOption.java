package com.t4l.prefs.options;

/**
 * Defines the movie format of the Presentation export preset. The export dialog reads
 * "Presentation.Format" with "MOV" as its default.
 */
public class PresentationVideoFormatOption extends ComboBoxOption {

    private static final String KEY = "Presentation.Format";

    private static final String LABEL_KEY = "prefsPresentationVideoFormatLabel";

    private static final String TOOLTIP_KEY = "prefsPresentationVideoFormatTooltip";

    private static final PreferenceOptionValue OPTION_VALUES[] = {
            new PreferenceOptionValue("MOV", "prefsPresentationVideoFormatMOV"),
            new PreferenceOptionValue("AVI", "prefsPresentationVideoFormatAVI") };

    private static final int DEFAULT_INDEX = 0;

    public PresentationVideoFormatOption() {
        super(KEY, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
    }
}
