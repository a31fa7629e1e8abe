package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

/**
 * Allow spinners (numerical incrementing selection mechanisms) to be localized.
 * Only the tooltip is localized.
 */
public class LocalizedSpinner extends JSpinner implements Localizable {
    Strings strings;
    String key;

    /**
     * Create a new regular spinner
     */
    public LocalizedSpinner(Strings strings, String key) {
        super();

        this.strings = strings;
        this.key = key;

        updateLocale(strings.getLocale());
    }
    /**
     * Create a spinner based on a given spinner model
     * @param model spinner
     */
    public LocalizedSpinner(SpinnerModel model, Strings strings, String key) {
        super(model);

        this.strings = strings;
        this.key = key;

        updateLocale(strings.getLocale());
    }
    /**
     * Recompute local-dependent stuff at this point
     * @param l new locale to adapt to
     */
    public void updateLocale(Locale l)
    {
        // Early Construction called with no setup yet!
        if (strings == null || key == null) {
            // The constructors already called strings.getLocale(), so from there only a null key
            // can stop the update.
            return;
        }

        strings.setLocale(l);

        // If the lookup yields null, the tooltip is removed.
        setToolTipText(strings.get(key + "Tip"));
    }
}
