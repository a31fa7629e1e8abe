package com.t4l.prefs.options;

/**
 * Defines whether a sound recording is offered for each newly added picture.
 */
public class SoundForNewImageOption extends BooleanOption {

    public static final String KEY = "image.new.sound";

    private static final String LABEL_KEY = "prefsSoundForNewImageLabel";

    private static final String TOOLTIP_KEY = "prefsSoundForNewImageLabelTip";

    private static final boolean DEFAULT_VALUE = false;

    public SoundForNewImageOption() {
        super(KEY, LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
    }

}
