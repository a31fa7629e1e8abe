package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JTextArea;

/**
 * Text area with words translated according to objects.
 */
public class LocalizedTextArea extends JTextArea implements Localizable {
    Strings strings;
    String key;
    LocalizedString localizedString;

    /**
     * Constructs a new TextArea whose text is localized according
     * to key and translator given the current locale.
     * @param strings I18N translation device to use on text
     * @param key resource key for proper translated name
     */
    public LocalizedTextArea(final Strings strings, final String key)
    {
        // No updateLocale here: the text comes from the current locale, and the "Tip" tooltip is
        // only set on the first updateLocale.
        super( strings.get(key) );

        this.strings = strings;
        this.key = key;
    }

    /**
     * Constructs a new TextArea with the specified number of rows
     * and columns, whose text is localized according to key.
     *
     * @param strings I18N translation device to use on text
     * @param key resource key for proper translated name
     * @param rows the number of rows >= 0
     * @param columns the number of columns >= 0
     */
    public LocalizedTextArea(final Strings strings,
                                                                                    final String key,
                                                                                    final int rows,
                                                                                    final int columns)
    {
        super( strings.get(key), rows, columns );

        this.strings = strings;
        this.key = key;
    }

    public LocalizedTextArea(final LocalizedString localizedString)
    {
        super( localizedString.getLocalizedText() );
        this.localizedString = localizedString;
    }
    /**
     * Update this text area based on a new locale
     * @param l new locale
     */
    public void updateLocale(Locale l)
    {
        // Refreshes an area built from a LocalizedString.
        if (localizedString != null)
        {
            localizedString.updateLocale(l);
            setText(localizedString.getLocalizedText());
        }
        // Early Construction called with no setup yet!
        if (strings == null && key == null) {
            return;
        }
        strings.setLocale(l);

        // Replace whatever was typed by translation
        setText( strings.get(key) );

        // A missing tip leaves the previous tooltip.
        String tooltip = strings.get(key+"Tip");
        if (tooltip != null)
            setToolTipText(tooltip);
    }
}
