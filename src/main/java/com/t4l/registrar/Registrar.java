package com.t4l.registrar;

import com.t4l.OSTricks;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * The base of a product's registration: it knows whether the product may be
 * used, checks the codes the user types in, and shows the registration
 * dialog.
 */
public abstract class Registrar {

    /**
     * The dialog last shown by showDialog(), or null.
     */
    protected RegistrationDialog dialog;

    /**
     * Returns the name of the application.
     */
    public abstract String getApplicationName();

    /**
     * Returns true iff the registration can be stored on this computer.
     */
    public abstract boolean canRegister();

    /**
     * Returns the text shown in the registration dialog.
     */
    public abstract String getText();

    /**
     * Returns true iff the application must not be used any further.
     */
    public abstract boolean isLockedDown();

    /**
     * Returns the code in a consistent form, or null.
     */
    public abstract String normalize(String code);

    /**
     * Checks a code and, if commit is true, registers it.
     * @return null if the code is valid, otherwise an error message
     */
    public abstract String register(String code, String name, boolean commit);

    /**
     * Returns the picture shown at the left of the registration dialog; null
     * shows none.
     */
    public BufferedImage getImage() {
        return null;
    }

    /**
     * Returns the web page, to which a registration code is appended, that
     * completes a registration online; null offers no online registration.
     */
    public String getCompletionURL() {
        return null;
    }

    /**
     * Returns true iff the user can buy and enter a registration code here.
     */
    public boolean isPurchasable() {
        return true;
    }

    /**
     * Returns the title of the registration dialog.
     */
    public String registrationDialogTitle() {
        return getApplicationName();
    }

    /**
     * Sends the user to the product's registration page, where a
     * registration code can be obtained.
     * @return true if the page was opened
     */
    public boolean getCode(JFrame host) {
        String url = getCompletionURL();
        if (url == null || url.length() == 0)
            return false;
        return OSTricks.openURL(url);
    }

    /**
     * Returns the dialog last shown by showDialog(), or null.
     */
    public JDialog getDialog() {
        return dialog;
    }

    /**
     * Returns true iff the user asked, in the last registration dialog, to
     * complete the registration online.
     */
    public boolean registerOnline() {
        return dialog != null && dialog.registerOnline();
    }

    /**
     * Shows the modal registration dialog over the host window.
     */
    public void showDialog(Frame host) {
        showDialog(null, host instanceof JFrame ? (JFrame) host : null);
    }

    /**
     * Closes the splash screen and shows the modal registration dialog over
     * the host window. While the registrar is locked down the dialog can only
     * be left by registering or quitting.
     */
    public void showDialog(Window splashScreen, JFrame host) {
        if (splashScreen != null)
            splashScreen.dispose();
        dialog = new RegistrationDialog(host, this);
        dialog.setLocationRelativeTo(host);
        dialog.setVisible(true);
    }
}
