package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.LayoutManager;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * A panel framed by a TitledBorder whose title is the text of a key.
 * <P>The border stays the same object when the language changes, so a
 * title font set on it by the caller is kept.
 */
public class LocalizedTitledPanel extends LocalizedPanel {

    Strings strings;
    String key;
    TitledBorder titledBorder;

    public LocalizedTitledPanel(LayoutManager layout, Strings strings, String key) {
        super(layout);
        this.strings = strings;
        this.key = key;
        titledBorder = BorderFactory.createTitledBorder(strings.get(key));
        setBorder(titledBorder);
    }

    public void updateLocale(Locale l) {
        strings.setLocale(l);
        titledBorder.setTitle(strings.get(key));
        repaint();
    }
}
