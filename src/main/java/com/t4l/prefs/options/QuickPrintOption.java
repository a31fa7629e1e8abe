/*
 * Declares a checkbox preference stored under "print.default", with localized label and tooltip,
 * and true as the fallback when the stored value is read.
 */
package com.t4l.prefs.options;

/**
 * Defines the quick print preference setting.
 */
public class QuickPrintOption extends BooleanOption {

    private static final String LABEL_KEY = "prefsQuickPrintLabel";

    private static final String TOOLTIP_KEY = "prefsQuickPrintLabelTip";

    private static final boolean DEFAULT_VALUE = true;

    public QuickPrintOption() {
        super("print.default", LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
    }

}
