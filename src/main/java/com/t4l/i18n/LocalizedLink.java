package com.t4l.i18n;

import com.t4l.OSTricks;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;

/**
 * A button drawn as an underlined hypertext link whose text is the text
 * of a key.
 * <P>When a URL is given, clicking the link opens it in the browser; the
 * action listeners added to the link are told of every click either way.
 */
public class LocalizedLink extends JButton implements Localizable {

    Strings strings;
    String key;
    String url;

    /**
     * @param strings the table the text comes from
     * @param key the key of the text
     * @param url the address to open when clicked, or null if only the
     * action listeners handle the click
     */
    public LocalizedLink(Strings strings, String key, String url) {
        this.strings = strings;
        this.key = key;
        this.url = url;

        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setMargin(new Insets(0, 0, 0, 0));
        setForeground(Color.blue);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        if (url != null) {
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    OSTricks.openURL(LocalizedLink.this.url);
                }
            });
        }
        updateLocale(strings.getLocale());
    }

    public void updateLocale(Locale l) {
        strings.setLocale(l);
        setText("<html><u>" + strings.get(key) + "</u></html>");
        if (url != null)
            setToolTipText(url);
    }
}
