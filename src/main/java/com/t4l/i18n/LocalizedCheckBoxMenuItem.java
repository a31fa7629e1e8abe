/*
 * Check box menu item whose text is filled in by LocalizedMenuItem.updateMenuItem from a table and
 * key. The last locale applied is remembered, so repeating a call with the same locale does
 * nothing.
 */
package com.t4l.i18n;

import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.util.Strings;

import java.util.Locale;

public class LocalizedCheckBoxMenuItem extends BetterCheckBoxMenuItem
        implements Localizable {
    
    protected Strings strings = null;
    protected String key = null;
    protected Locale locale = null;
    
    public LocalizedCheckBoxMenuItem(Strings strings, String key) {
        super();
        
        this.strings = strings;
        this.key = key;

        updateLocale(strings.getLocale());
        
    }
    
    public void updateLocale(Locale l) {
        // l must not be null; the first call always applies, because locale starts as null.
        if (strings == null || key == null  || l.equals(locale))
            return;
        
        locale = l;
        strings.setLocale(l);
        LocalizedMenuItem.updateMenuItem(this, strings, key, "");
    }
    
    /**
     * Returns a fresh item built from the same table and key rather than a copy of the fields.
     */
    public Object clone() throws CloneNotSupportedException {
        return new LocalizedCheckBoxMenuItem(strings, key);
    }
}
