/*
 * JCheckBox whose label is read from a Strings table by key and whose tooltip is read by the key
 * plus "Tip". updateLocale switches the table's locale and then reads both again. The constructors
 * need a non-null table, because the label is read before the null check in updateLocale can
 * apply.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JCheckBox;

public class LocalizedCheckBox extends JCheckBox implements Localizable {

    Strings strings;
    String key;

    public LocalizedCheckBox(Strings strings, String key) {
        this(strings, key, null, false);
    }
    
    public LocalizedCheckBox(Strings strings, String key, boolean selected) {
        this(strings, key, null, selected);
    }
    
    public LocalizedCheckBox(Strings strings, String key, Icon icon) {
        this(strings, key, icon, false);
    }
    
    public LocalizedCheckBox(Strings strings, String key, Icon icon,
            boolean selected) {
        super(strings.get(key), icon, selected);
        this.strings = strings;
        this.key = key;
        // Sets the tooltip, which the superclass constructor does not.
        updateLocale(strings.getLocale());
    }

    public void updateLocale(Locale l) {
        if (strings == null || key == null)
            return;
        strings.setLocale(l);
        setText(strings.get(key));
        setToolTipText(strings.get(key + "Tip"));
    }
}
