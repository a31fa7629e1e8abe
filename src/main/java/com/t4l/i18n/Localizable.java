package com.t4l.i18n;

import java.util.Locale;

/**
 * An object whose visible text comes from string tables and can be
 * switched to another Locale while it is showing.
 * <P>Localization walks the open windows and calls updateLocale on
 * every component that implements this.
 */
public interface Localizable {

    /**
     * Look up this object's text again in the given Locale.
     */
    public void updateLocale(Locale l);
}
