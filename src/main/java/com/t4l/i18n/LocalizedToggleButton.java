package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 *
 * Title: LocalizedToggleButton
 *
 * Description: JToggleButton that supports Localizable
 * translation of name and tooltip
 */
public class LocalizedToggleButton extends JToggleButton implements Localizable
{
    /**
     * Kept so updateLocale can re-resolve text and tooltip; while null, that part is left
     * untouched.
     */
    LocalizedString localizedString, localizedTooltip;

    /**
     * Creates a <code>JToggleButton</code> whose text is looked up by key.
     *
     * @param strings  string resources including the key
     * @param key  resource key of the button text
     */
    public LocalizedToggleButton(Strings strings, String key) {this(new LocalizedString.Basic(strings, key), null);}

    /**
     * Creates a <code>JToggleButton</code> with the specified text
     * and an icon.
     *
     * @param text  the string displayed on the button
     * @param icon  the Icon image to display on the button
     */
    public LocalizedToggleButton(LocalizedString text, Icon icon)
    {
        // Null text gives an icon-only button; the text is resolved once here.
        super(text == null? null: text.getLocalizedText(), icon);
        localizedString = text;
    }

    /**
     * Creates a <code>JToggleButton</code> with the specified text.
     *
     * @param text  the string displayed on the toggle button
     */
    public LocalizedToggleButton(LocalizedString text) {this(text, null);}

    /**
     * Creates a <code>JToggleButton</code> with the specified icon.
     *
     * @param icon  the Icon image to display
     */
    public LocalizedToggleButton(Icon icon) {this(null, icon);}

    public void setToolTipText(LocalizedString newtext){
        localizedTooltip = newtext;
        if (newtext != null) super.setToolTipText(newtext.getLocalizedText());
    }

    /**
     * Only this overload records the LocalizedString. When one is stored, a plain setText(String)
     * changes the label only until the next updateLocale replaces it.
     */
    public void setText(LocalizedString newtext){
        localizedString = newtext;
        if (newtext != null) super.setText(newtext.getLocalizedText());
    }

    public void updateLocale(Locale l)
    {
        if (localizedString != null)
        {
            localizedString.updateLocale(l);
            // String overload, so localizedString stays set.
            setText(localizedString.getLocalizedText());
        }
        if (localizedTooltip != null)
        {
            localizedTooltip.updateLocale(l);
            setToolTipText(localizedTooltip.getLocalizedText());
        }
    }
}
