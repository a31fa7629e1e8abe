package com.t4l.prefs.options;

import com.t4l.i18n.Localization;
import com.t4l.util.Strings;

import java.util.Locale;

/**
 * Defines the Language option.
 */
public class LanguageOption extends ComboBoxOption {

    private static final String LABEL_KEY = "prefsLanguageLabel";

    private static final String TOOLTIP_KEY = "prefsLanguageLabelTooltip";

    private static final PreferenceOptionValue OPTION_VALUES[] = {
            new PreferenceOptionValue(Strings.LOCALE_DEFAULT, "prefsLanguageDefault"),
            new PreferenceOptionValue(Strings.LOCALE_ENGLISH_UK, "prefsLanguageOptionEnUk"),
            new PreferenceOptionValue(Strings.LOCALE_ENGLISH, "prefsLanguageOptionEnUs"),
            new PreferenceOptionValue(Strings.LOCALE_SPANISH, "prefsLanguageOptionSp") };

    private static final int DEFAULT_INDEX = 0;

    /**
     * Constructor.
     */
    public LanguageOption() {
        super(Strings.LOCALE_KEY, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
    }

    @Override
    public boolean save() {
        // Unlike the parent, dirty here also covers a selection that differs from the JVM default locale,
        // so an unchanged choice neither writes nor updates localization.
        boolean saved = true;
        if (isDirty()) {
            saved = super.save();
            final String value = (String) getSelectedValue();
            Locale l;

            if (value.equals(Strings.LOCALE_DEFAULT)) {
                l = Strings.DEFAULT_JVM_LOCALE;
            } else if (value.equals(Strings.LOCALE_ENGLISH_UK)) {
                l = Locale.UK;

            } else {
                // Any other value is treated as a language code, for example a value of "es" gives
                // new Locale("es").
                l = new Locale(value);
            }
            Localization.updateAll(l);
        }
        // Reports the result of the write, or true when nothing needed writing.
        return saved;
    }

    @Override
    public boolean isDirty() {
        Locale l;
        final String value = (String) getSelectedValue();
        if (value.equals(Strings.LOCALE_DEFAULT)) {
            l = Strings.DEFAULT_JVM_LOCALE;

        } else if (value.equals(Strings.LOCALE_ENGLISH_UK)) {
            l = Locale.UK;

        } else {
            l = new Locale(value);
        }

        // Compared with the locale currently in effect, and with the stored preference.
        final Locale d = Locale.getDefault();
        return !d.equals(l) || super.isDirty();
    }
}
