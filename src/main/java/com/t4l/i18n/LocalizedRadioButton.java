package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JRadioButton;

/**
 * Add internationalization handling to radio buttons.
 **/
public class LocalizedRadioButton extends JRadioButton implements Localizable {
    Strings strings;
    String key;
    /**
     * When set, updateLocale re-resolves the tooltip from it.
     */
    LocalizedString localizedTooltip;

    /**
     * Create a new LocalizedRadioButton based on name given in current locale.
     * @param strings string resources including the key parameter
     * @param key key to use to acquire text in current locale
     */
    public LocalizedRadioButton( Strings strings,
                                                                                    String        key
                                               )
    {
        this(strings,key,null,false);
    }

    /**
     * Constructs a radio button with the specified icon.
     *
     * @param strings  string resources including the key parameter
     * @param key key to use to acquire text in current locale
     * @param icon  the Icon image to display
     */
    public LocalizedRadioButton(Strings strings, String key, Icon icon) {
        this(strings,key,icon,false);
    }

    /**
     * Creates a radio button with the specified text, icon
     * and selection state.
     *
     * @param strings  string resources including the key parameter
     * @param key key to use to acquire text in current locale
     * @param icon  the Icon image to display
     * @param selected  if <code>true</code>, the object is selected
     */
    public LocalizedRadioButton(Strings strings, String key, Icon icon, boolean selected) {
        super(strings.get(key), icon, selected);

        this.strings = strings;
        this.key = key;

        String tip;
        tip = strings.get(key + "Tip");
        // The tooltip is attached only when "<key>Tip" resolves to non-empty text; wrapping it in
        // a LocalizedString lets updateLocale resolve it again.
        if (tip != null && tip.length() > 0) {
            setToolTipText(new LocalizedString.Basic(strings, key + "Tip"));
        }

        updateLocale(strings.getLocale());

    }

    /**
     * Update to a new locale immediately
     */
    public void updateLocale(Locale l)
    {

        // Early Construction called with no setup yet!
        if (strings == null || key == null) {
            return;
        }
        strings.setLocale(l);

        // Plain key lookup, without the "Menu" variant used for menu items.
        setText(strings.get(key));
        if (localizedTooltip != null)
        {
            localizedTooltip.updateLocale(l);
            // getLocalizedText returns a String, so this calls the inherited String overload and
            // localizedTooltip is kept.
            setToolTipText(localizedTooltip.getLocalizedText());
        }
    }

    public void setToolTipText(LocalizedString newtext)
    {
        localizedTooltip = newtext;
        // Null clears the stored tip but leaves the displayed one.
        if (newtext != null) super.setToolTipText(newtext.getLocalizedText());
    }

    public LocalizedString getToolTipLocalizedText() {return localizedTooltip;}
}
