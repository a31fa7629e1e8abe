package com.t4l.prefs.options;

import com.t4l.slideshow.SlideSorter;

/**
 * Defines whether the slide sorter animates its slides when they move.
 */
public class AnimateSlideShowOption extends BooleanOption {

    private static final String LABEL_KEY = "prefsAnimateSlideShowLabel";

    private static final String TOOLTIP_KEY = "prefsAnimateSlideShowLabelTip";

    private static final boolean DEFAULT_VALUE = true;

    public AnimateSlideShowOption() {
        // The slide sorter reads the same key with the same default.
        super(SlideSorter.ANIMATE_SLIDES_PREFERENCE, LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
    }

}
