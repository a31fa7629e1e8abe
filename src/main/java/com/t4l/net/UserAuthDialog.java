/*
 * Lays out a prompt naming the host, then labelled name and password fields in a two-column grid.
 * The name field is pre-filled from the http.proxyUser property. save writes both fields into the
 * HTTP proxy system properties, where T4LAuthenticator reads them; the stored password is never
 * read back into its field.
 */
package com.t4l.net;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Panel that gathers a username and password for proxy server authentication.
 *
 */
class UserAuthDialog extends SaveablePanel {
    JLabel infoLabel = new JLabel();
    LocalizedLabel nameLabel = new LocalizedLabel(Strings.getDefaultStrings(), "prefsProxyIDLabel");
    LocalizedLabel passwordLabel = new LocalizedLabel(Strings.getDefaultStrings(), "prefsProxyPasswordLabel");
    JTextField nameField = new JTextField(15);
    JPasswordField passwordField = new JPasswordField(15);

    public UserAuthDialog(String host) {
        // The host is passed as the argument to the localized prompt text.
        infoLabel.setText(Strings.getDefaultStrings().get("prefsProxyUserAuthLabel", host));
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        Insets indent = new Insets(3, 16, 3, 3);
        Insets norm = new Insets(3, 3, 3, 3);
        c.gridx = 0; c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1; c.weighty = 1;

        // gridy moves from 0 to 1 before the first add, so the prompt sits on row 1 and spans both
        // columns.
        c.gridy++;
        c.gridwidth = 2;
        c.insets = norm;
        add(infoLabel, c);

        c.gridy++;
        c.insets = indent;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        add(nameLabel, c);
        c.gridy++;
        add(passwordLabel, c);
        // Steps back up one row and over to column 1, so each field lines up with the label added
        // to its left.
        c.gridy--;
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        c.insets = norm;
        add(nameField, c);
        c.gridy++;
        add(passwordField, c);

        // Runs after all fields are created and added, so a stored user name shows on first
        // display.
        load();
    }
    
    public void load() {
        String proxyUsername = System.getProperty("http.proxyUser");
        if (proxyUsername != null) {
            nameField.setText(proxyUsername);
        }
    }
    
    /**
     * Always reports success. An empty field stores an empty string rather than clearing the
     * property, and the authenticator treats that as no credentials.
     */
    public boolean save() {
        System.setProperty("http.proxyUser", nameField.getText());
        System.setProperty("http.proxyPassword", new String(passwordField.getPassword()));
        return true;
    }
    
    public boolean isDirty() {
        return false;
    }

    protected String getRevertText() {
        return null;
    }
}
