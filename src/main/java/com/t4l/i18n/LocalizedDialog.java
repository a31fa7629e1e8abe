/*
 * JDialog whose title is read from a Strings table. When the table has a key made of the title
 * key, a dot and the application name, that application-specific key is used instead, so "prefs"
 * becomes "prefs.<name>". updateLocale switches the table's locale and reads the title again.
 */
package com.t4l.i18n;

import com.t4l.Application;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.util.Locale;

import javax.swing.JDialog;

public class LocalizedDialog extends JDialog implements Localizable {

    Strings strings;
    String key;

    public LocalizedDialog(Frame owner, Strings strings, String titleKey, 
            boolean modal) {
        super(owner, modal);
        System.out.println("localized dialog: " + titleKey);
        this.strings = strings;

        if (strings.get(titleKey + "." + Application.getApplicationName()) != null) {
            System.out.println("Switching!");
            key = titleKey + "." + Application.getApplicationName();
        } else
            key = titleKey;
        updateLocale(strings.getLocale());
    }

    public void updateLocale(Locale l) {
        if (strings == null)
            return;
        strings.setLocale(l);
        
        if (key != null)
            setTitle(strings.get(key));
    }
}
