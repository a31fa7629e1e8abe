package com.t4l.prefs.options;

/**
 * Defines whether pages are printed at full size; SimplePrintDialog reads "print.full".
 */
public class PrintFullOption extends BooleanOption {

    private static final String LABEL_KEY = "prefsPrintFullLabel";

    private static final String TOOLTIP_KEY = "prefsPrintFullLabelTip";

    private static final boolean DEFAULT_VALUE = true;

    public PrintFullOption() {
        super("print.full", LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
    }

}
