package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.audio.tts.TalkingInterface;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SessionManager;
import com.t4l.plaf.PrefToolTipUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicToolBarUI;

/*
 *      FILE:Application
 *
 *      Description:
 *              A class for storing and getting the application name,
 *              and performing application wide initialization.
 */
public abstract class Application
{
    /**
     * Captured when this class is loaded, not when the application calls setApplication.
     */
    public static long applicationStartTime = System.currentTimeMillis();

    /**
     * These values are returned until setApplication is given a non-null name.
     */
    private static final String		UNKNOWN_APPLICATION_NAME	= "UNKNOWN_APPLICATION";
    private static final float 		UNKNOWN_APPLICATION_VERSION	= 0.0F;

    /** Indicates whether the splash screen text is centered or not. */
    public static boolean   SPLASH_SCREEN_CENTER_TEXT           = false;
    /** The inset of the splash screen text from the left side of the window. */
    public static int       SPLASH_SCREEN_TEXT_LEFT_INSET       = 6;
    /**
     * The constraints for the "body text" section of the about dialog.
     */
    public static GridBagConstraints    ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS;
    /**
     * The constraints for a link in the about dialog.
     */
    public static GridBagConstraints    ABOUT_DIALOG_LINK_CONSTRAINTS;

    /**
     * Null means "not set yet". applicationVersion is only reported while this is non-null.
     */
    private static String		applicationName			= null;
    private static float		applicationVersion;

    /** A flag that indicates whether or not the user has a low resolution display. */
    public static boolean   LOW_RESOLUTION_MODE = Toolkit.getDefaultToolkit().getScreenSize().width <= 800 ||
        Toolkit.getDefaultToolkit().getScreenSize().height <= 600;
    

    /**
     * Return the name of the current application.
     */
    public static String getApplicationName()
    {
	return applicationName != null ? applicationName : UNKNOWN_APPLICATION_NAME;
    }

    /**
     * Return the version of the current application.
     */
    public static float getApplicationVersion()
    {
	// Whether the version is valid depends on the name having been set, not on the version. A set
	// name with version 0.0 still returns 0.0.
	return applicationName != null ? applicationVersion : UNKNOWN_APPLICATION_VERSION;
    }
    
    
    public static float getApplicationMajorVersion() {
        return applicationName != null ? (float) Math.floor(applicationVersion) : 0;
    }
    
    public static float getApplicationMinorVersion() {
        // Keeps the whole part plus the first decimal digit. For example, a version of 2.57 gives
        // floor(25.7) / 10.0 = 2.5, while the major version is 2.0. Both return 0 until a name is
        // set.
        return applicationName != null ? (float) (Math.floor(applicationVersion * 10) / 10.0) : 0;
    }


    /**
     * Quits the program: every window is asked to close, with the chance to save, as the Exit
     * command does.
     */
    public static void exit() {
        WindowManager.tryToQuit(true, false);
    }

    /**
     * Set the name and verion of the current application.
     */
    protected static void setApplication(String appName, float appVersion)
    {
	// Only the first call with a non-null name takes effect, and later calls are ignored. A null
	// name leaves the application unset, so a later call can still set it.
	if(applicationName == null) {
	    applicationName = appName;
	    applicationVersion = appVersion;
	}
    }
    
    public static void checkQTJava(final Frame frame, final String msg) {
        // Nothing is shown when QuickTime for Java is working.
        if (!QTMiddleMan.isQTJavaWorking()) {
            StartupDialogManager.runDialog(new Runnable() {
                @Override
                public void run() {
                    MessageDialog.showWarningDialog(frame, msg, "qterror");
                }
            });
        }
    }


    /**
     * Check the minimum requirements regarding the Java version and the OS version.
     */
    protected static void checkMinimumRequirements(float requiredJavaVersion, int minMacOS, int minWinOS, String appName) {
        // check the jdk version
        float currentJavaVersion = SystemConfiguration.getJavaVersion();
        // A Java version below the requirement is fatal. The reportable error dialog is requested
        // and then the process exits with status 1.
        if(currentJavaVersion < requiredJavaVersion) {
            System.err.println("Java Version Error: " + currentJavaVersion + "<" + requiredJavaVersion);
            // show an error to the user and quit
            String msg = Strings.getDefaultStrings().get("APPLICATION_JAVA_VERSION_ERROR", "" + currentJavaVersion, appName, "" + requiredJavaVersion);
            String title = Strings.getDefaultStrings().get("APPLICATION_ERROR_TITLE", appName);
            Application.showReportableError(null, msg, title);
            System.exit(1);
        }

        // check the current os
        int os = OSTricks.getOS();
        // An unreadable OS (-1) becomes Integer.MAX_VALUE, so it never counts as older than the
        // minimum and produces no warning.
        if (os == -1) os = Integer.MAX_VALUE;
        int min;
        // Platforms other than Mac and Windows get no OS check.
        if (OSTricks.usingMac) min = minMacOS;
        else if (OSTricks.usingWindows) min = minWinOS;
        else return;

        // A minimum of -1 for the running platform turns the OS check off.
        if (min == -1) {
            // no minimum was specified
            return;
        }

        if(os < min) {
            if(os == Integer.MAX_VALUE) {
                System.err.println("Current OS: Unknown");
            }
            else {
                System.err.println("Current OS: " + OSTricks.getOSName(os));
            }

            String requiredOSName = OSTricks.getOSName(min);
            System.err.println("Required OS: " + requiredOSName);
            // show a warning to the user
            String msg = Strings.getDefaultStrings().get("APPLICATION_MIN_REQUIREMENTS_WARNING", appName);
            // The message is assembled from three localized parts: the warning, the required OS,
            // and the closing advice.
            msg += "\n" + Strings.getDefaultStrings().get("APPLICATION_MIN_REQUIREMENTS_OS", requiredOSName);
            msg += "\n\n" + Strings.getDefaultStrings().get("APPLICATION_MIN_REQUIREMENTS_WARNING_MSG");
            String title = Strings.getDefaultStrings().get("APPLICATION_WARNING_TITLE", appName);
            showWarning(null, msg, title, "minimumOSVersion.warning");
        }
    }



    /**
     * Check the minimum requirements regarding the Monitor.
     */
    public static boolean checkMinimumRequirements(Frame host, Dimension requiredScreenSize, String appName, boolean exit, boolean makeWarningOptional, boolean checkDockSize) {
        // On an 800x600 or smaller display, this returns false at once. No size warning, no exit
        // and no Dock check take place.
        if (LOW_RESOLUTION_MODE) return false;
        boolean returnValue = false;
        boolean showedWarningAlready = false;

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (screenSize.width < requiredScreenSize.width ||
                screenSize.height < requiredScreenSize.height) {

            System.err.println("Current screen size: " + screenSize.width + "x" + screenSize.height);
            System.err.println("Required screen size: " + requiredScreenSize.width + "x" + requiredScreenSize.height);

            if (exit) {
                // show a catastrophic error and bail
                String msg = Strings.getDefaultStrings().get("APPLICATION_DISPLAY_SIZE_ERROR", new String[] {"" + screenSize.width, "" + screenSize.height, appName, "" + requiredScreenSize.width, "" + requiredScreenSize.height});
                String title = Strings.getDefaultStrings().get("APPLICATION_ERROR_TITLE", appName);
                Application.showError(null, msg, title);
                System.exit(1);
            }
            else {
                // display a warning to the user
                String msg = Strings.getDefaultStrings().get("APPLICATION_DISPLAY_SIZE_WARNING", new String[] {"" + screenSize.width, "" + screenSize.height, appName, "" + requiredScreenSize.width, "" + requiredScreenSize.height});
                String title = Strings.getDefaultStrings().get("APPLICATION_WARNING_TITLE", appName);
                // With a do-not-show-again key, the user can suppress later warnings. A null key
                // shows the warning every time.
                if (makeWarningOptional) Application.showWarning(host, msg, title, "minimumScreenSize.warning");
                else Application.showWarning(host, msg, title, null);
                showedWarningAlready = true;
            }

            // True means the screen is smaller than required in either dimension. The Dock warning
            // never changes the result.
            returnValue = true;
        }

        // check for bizarre screen insets created by the Dock
        try {
            // see if we can get the insets
            Insets insets = OSTricks.getScreenInsets();
            // This is the usable height after the menu bar and Dock insets. For example, a
            // 768-pixel screen with insets of 22 and 60 leaves 686. With 800 required, the
            // threshold is 690, so this warns. It only warns on a Mac, with checkDockSize set, and
            // only if no size warning was shown above.
            int realHeight = screenSize.height - insets.top - insets.bottom;
            // showWarningDialog if the effective monitor height is small enough
            if (realHeight < requiredScreenSize.height - 110 && !showedWarningAlready && checkDockSize && OSTricks.usingMac) {
                System.err.println("Monitor Size Warning: " + screenSize + " insets = " + insets + " Required Size = " + requiredScreenSize);
                // display a warning to the user
                String msg = Strings.getDefaultStrings().get("APPLICATION_DISPLAY_SIZE_WARNING_DOCK", "" + screenSize.height, "" + realHeight, appName);
                String title = Strings.getDefaultStrings().get("APPLICATION_WARNING_TITLE", appName);
                Application.showWarning(host, msg, title, "monitor.height.warning");
            }
        }
        catch (Throwable t) {
            // can't show a warning so do nothing
        }

        return returnValue;
    }


    /**
     * Check the minimum requirements regarding the RAM and CPU.
     *
     * The mac and win arguments should be arrays of two integers: {ramInMB, cpuInMHz}.
     */
    public static void checkMinimumRequirements(int[] mac, int[] win, String appName, boolean exit) {
        // Each array is {RAM in MB, CPU in MHz}, and the array for the running platform needs at
        // least two elements. On any other platform this exits when exit is set, and otherwise
        // returns without checking.
        final int[] min;
        if (OSTricks.usingMac) min = mac;
        else if (OSTricks.usingWindows) min = win;
        else {
            if (exit) {
                // the platform isn't supported
                String msg = Strings.getDefaultStrings().get("APPLICATION_UNSUPPORTED_PLATFORM_ERROR", appName, OSTricks.getOSNameString());
                String title = Strings.getDefaultStrings().get("APPLICATION_ERROR_TITLE", appName);
                Application.showError(null, msg, title);
                System.exit(1);
            }

            return;
        }

        int currentRAM = OSTricks.getRAM();
        int currentCPU = OSTricks.getCPU();
        // An unreadable RAM or CPU value (-1) becomes Integer.MAX_VALUE, so it never fails the
        // minimum check. It is reported as "Unknown" only when the other value triggers the
        // warning.
        if (currentRAM == -1) currentRAM = Integer.MAX_VALUE;
        if (currentCPU == -1) currentCPU = Integer.MAX_VALUE;
        if ((currentRAM != -1 && currentRAM < min[0]) ||
                (currentCPU != -1 && currentCPU < min[1])) {

            System.err.println("Minimum required RAM: " + min[0] + " MB");
            System.err.println("Minimum required CPU: " + min[1] + " MHz");

            if (currentRAM != -1) {
                if (currentRAM == Integer.MAX_VALUE) {
                    System.err.println("Current RAM: Unknown");
                }
                else {
                    System.err.println("Current RAM: " + currentRAM + " MB");
                }
            }

            if (currentCPU != -1) {
                if (currentCPU == Integer.MAX_VALUE) {
                    System.err.println("Current CPU: Unknown");
                }
                else {
                    System.err.println("Current CPU: " + currentCPU + " MHz");
                }
            }


            if (exit) {
                // the current conditions don't meet the minimum system requirements for this application
                String msg = Strings.getDefaultStrings().get("APPLICATION_MIN_REQUIREMENTS_ERROR", appName);
                // The error lists both requirements, memory and then processor, whichever one
                // failed.
                msg += "\n\n" + Strings.getDefaultStrings().get("APPLICATION_MIN_REQUIREMENTS_MEMORY", min[0]);
                msg += "\n" + Strings.getDefaultStrings().get("APPLICATION_MIN_REQUIREMENTS_PROCESSOR", min[1]);
                String title = Strings.getDefaultStrings().get("APPLICATION_ERROR_TITLE", appName);
                Application.showError(null, msg, title);
                System.exit(1);
            }
            else {
                // show a warning to the user
                String msg = Strings.getDefaultStrings().get("APPLICATION_MIN_REQUIREMENTS_WARNING", appName);
                msg += "\n\n" + Strings.getDefaultStrings().get("APPLICATION_MIN_REQUIREMENTS_MEMORY", min[0]);
                msg += "\n" + Strings.getDefaultStrings().get("APPLICATION_MIN_REQUIREMENTS_PROCESSOR", min[1]);
                msg += "\n\n" + Strings.getDefaultStrings().get("APPLICATION_MIN_REQUIREMENTS_WARNING_MSG");
                String title = Strings.getDefaultStrings().get("APPLICATION_WARNING_TITLE", appName);
                Application.showWarning(null, msg, title, "minimumRequirements.warning");
            }
        }
    }
    

    /**
     * Show a warning dialog that has only an OK button to the user.
     */
    public static void showWarning(final Frame frame, final String message, final String errorTitle, final String doNotShowAgainKey) {
        // Without a parent frame, a new frame is created so the dialog carries the application
        // icon. The dialog is modal.
        StartupDialogManager.runDialog(false, false, new Runnable() { public void run() {
            // without a parent frame, use a new frame with our icon
            Frame f = frame;
            if (f == null) {
                f = new Frame();
                f.setIconImage(Tech4Learning.frameIconImage);
            }
            String[] buttons = {"OK"};
            String dialogText = message;
            MessageDialog.showDialog(
                    f, // Frame parentFrame,
                    errorTitle, // String title,
                    MessageDialog.WARNING_ICON, // ImageIcon icon,
                    dialogText, // String mainMessage,
                    null, // String[] detailMessages,
                    buttons, // String[] buttonLabels,
                    null, // Integer overrideEscapeDefaultButton - set if you want the escape button to NOT be the default button
                    null, // String defaultDetailMessage,
                    doNotShowAgainKey, // String doNotShowAgainKey,
                    true, // boolean modal,
                    false // boolean showOnMac);
                    );
            if (frame == null) f.dispose();
        }});
    }



    /**
     * Show an error dialog that has only an OK button to the user.
     */
    public static void showError(final Frame frame, final String errorMessage, final String errorTitle) {
            StartupDialogManager.runDialog(false, false, new Runnable() { public void run() {
                    // without a parent frame, use a new frame with our icon
                    Frame f = frame;
                    if (f == null) {
                            f = new Frame();
                            f.setIconImage(Tech4Learning.frameIconImage);
                    }
                    String[] buttons = {Strings.getDefaultStrings().get("APPLICATION_EMAIL_OK_BUTTON")};
                    String dialogText = errorMessage;
                    MessageDialog.showDialog(
                            f, // Frame parentFrame,
                            errorTitle, // String title,
                            MessageDialog.ERROR_ICON, // ImageIcon icon,
                            dialogText, // String mainMessage,
                            null, // String[] detailMessages,
                            buttons, // String[] buttonLabels,
                            null, // Integer overrideEscapeDefaultButton - set if you want the escape button to NOT be the default button
                            null, // String defaultDetailMessage,
                            null, // String doNotShowAgainKey,
                            true, // boolean modal,
                            false // boolean showOnMac);
                            );
                    if (frame == null) f.dispose();
            }});
    }


    /**
     * Show an error dialog to the user.  This error dialog gives
     * the user the ability to send a report.
     */
    public static void showReportableError(final Frame frame, final String errorMessage, final String errorTitle) {
            StartupDialogManager.runDialog(false, false, new Runnable() { public void run() {
                    // without a parent frame, use a new frame with our icon
                    Frame f = frame;
                    if (f == null) {
                            f = new Frame();
                            f.setIconImage(Tech4Learning.frameIconImage);
                    }
                    // The order of the buttons matters. Index 0 is the tech support button, which
                    // is what the check for userChoice == 0 relies on.
                    String[] buttons = {Strings.getDefaultStrings().get("APPLICATION_EMAIL_TECHSUPPORT_BUTTON"), Strings.getDefaultStrings().get("APPLICATION_EMAIL_OK_BUTTON")};
                    String dialogText = errorMessage + "\n\n" + Strings.getDefaultStrings().get("APPLICATION_EMAIL_TECHSUPPORT_MSG");
                    int userChoice = MessageDialog.showDialog(
                            f, // Frame parentFrame,
                            errorTitle, // String title,
                            MessageDialog.ERROR_ICON, // ImageIcon icon,
                            dialogText, // String mainMessage,
                            null, // String[] detailMessages,
                            buttons, // String[] buttonLabels,
                            null, // Integer overrideEscapeDefaultButton - set if you want the escape button to NOT be the default button
                            null, // String defaultDetailMessage,
                            null, // String doNotShowAgainKey,
                            true, // boolean modal,
                            false // boolean showOnMac);
                            );
                    if (frame == null) f.dispose();
                    // handle the user's choice
                    if (userChoice == 0) {
                            // The email body wraps the original error message between two
                            // localized paragraphs.
                            String body = Strings.getDefaultStrings().get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY1") + "\n\n" + errorMessage + "\n\n" + Strings.getDefaultStrings().get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY2");
                            OSTricks.openMailURL("support@vendor.example", errorTitle, body);
                    }
            }});
    }





    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Update L&F code
    /////////////////////////////////////////////////////////////////////////////////////////////////////////



    private static boolean isLookAndFeelSet = false;




    /**
     * Set the look and feel.
     */
    public static void setLookAndFeel() {
        // The real work runs only on the event dispatch thread. From any other thread, this method
        // hands itself to the EDT and returns.
        if(!SwingUtilities.isEventDispatchThread()) {
            MiscAWT.runInEventDispatchThread(true, new Runnable() { public void run() {
                    Application.setLookAndFeel();
            }});
            return;
        }

        if(isLookAndFeelSet) return;

        // The flag is set before anything is tried, so a failed attempt is not retried. The
        // talking-interface listener below is therefore registered at most once.
        isLookAndFeelSet = true;


        // only use quaqua on macs
        boolean set = false;
        // If Quaqua fails to load, set stays false and the system look and feel below is used
        // instead.
        if(OSTricks.usingMac) {
            try {
                UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
                set = true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // only use the substance look on linux
        if(OSTricks.usingLinux) {
            boolean testNumbus = false;
            if (Debugger.isDebugging()) {
                testNumbus = System.getProperty("java.version").indexOf("1.6.0_10") != -1;
            }
            try {
                if (!testNumbus) {
                    UIManager.setLookAndFeel("org.jvnet.substance.skin.SubstanceCremeLookAndFeel");

                    // "brush up" toolbars in substance
                    // This replaces Substance's toolbar UI with the basic one. It must come after
                    // setLookAndFeel, which installs Substance's defaults.
                    UIManager.put("ToolBarUI", BasicToolBarUI.class.getName());
                    set = true;
                    try {
                        // Reflection avoids a compile-time dependency on Substance. If the field
                        // or class is missing, only the extra-elements tweak is skipped.
                        Class substanceClass = Class.forName("org.jvnet.substance.SubstanceLookAndFeel");
                        Field noExtraElementsField = substanceClass.getField("NO_EXTRA_ELEMENTS");
                        UIManager.put(noExtraElementsField.get(null), Boolean.TRUE );
                    } catch (Throwable t) {
                        // ignored
                    }
                }
                // This runs after the Linux look and feel is installed, so it sees the fonts that
                // look and feel put in the defaults.
                removeDejaVuFont();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // This fallback handles Windows, other platforms, and any Mac or Linux look and feel that
        // failed to install.
        if (!set) {
            // try to use the masked shell folder manager on windows
            if (OSTricks.usingWindows) {
                try {
					@SuppressWarnings("rawtypes")
					Class shellFolderManagerClass = Class.forName("com.t4l.win.MaskedShellFolderManager");
                    shellFolderManagerClass.newInstance();
                    
                    @SuppressWarnings("rawtypes")
					Class[] parameterTypes = new Class[2];
                    parameterTypes[0] = String.class;
                    parameterTypes[1] = Object.class;
					// Toolkit.setDesktopProperty is protected, so it is reached by reflection with
					// setAccessible. Any failure on this path is caught below and only logged.
					Method setDesktopProperty = Toolkit.class.getDeclaredMethod("setDesktopProperty", parameterTypes);
                    setDesktopProperty.setAccessible(true);
                    setDesktopProperty.invoke(Toolkit.getDefaultToolkit(), new Object[] {"Shell.shellFolderManager", shellFolderManagerClass});
                    System.out.println("Initialized MaskedShellFolderManager");
                } catch (Throwable t) {
                    System.err.println("Failed to initialized MaskedShellFolderManager.");
                }
            }
			
            try {
                String lf =  UIManager.getSystemLookAndFeelClassName();
                // when debugging under 1.6.0_10, use the Nimbus look and feel
                if (Debugger.isDebugging() && System.getProperty("java.version").indexOf("1.6.0_10") != -1) {
                    lf = "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel";
                    // overwrite some properties in the Nimbus defaults
                    UIManager.put("TabbedPane.tabInsets",               new Insets(0, 0, 0, 0));
                    UIManager.put("TabbedPane.selectedTabPadInsets",    new Insets(0, 0, 0, 0));
                    UIManager.put("TabbedPane.tabAreaInsets",           new Insets(0, 0, 0, 0));
                    UIManager.put("TabbedPane.contentBorderInsets",     new Insets(0, 0, 0, 0));
                    UIManager.put("Slider.focusInsets",                 new Insets(0, 0, 0, 0));
                    UIManager.put("ToolBarButton.insets",               new Insets(1, 3, 1, 3));
                    UIManager.put("ToolBarButton.margin",               new Insets(4, 4, 4, 4));
                }
                System.out.println("Setting UIManager look and feel to " + lf);
                // Any failure here leaves the look and feel Swing already had, and only logs the
                // failure.
                UIManager.setLookAndFeel(lf);
            } catch(Throwable e) {
                System.err.println("Application: Couldn't use the system look and feel: " + e);
            }
        }

        // localize strings that we got from the L&F
        UIManager.put("OptionPane.okButtonText", Strings.getDefaultStrings().get("okButton"));


        try {
            // A tool tip setup failure is logged and does not stop startup.
            PrefToolTipUI.initialize();
        } catch(Throwable t) {
            ErrorManager.println(t);
        }
        // only start up the talking interface if the preferences say we're talking
        boolean talk = PreferenceManager.roaming.getBoolean(Application.TALKING_KEY, false);
        String talkingInterface = PreferenceManager.roaming.getString(Application.TALKING_INTERFACE_KEY, Application.TALKING_INTERFACE_SELECTION_VALUE);
        // Speech starts only when talking is on and the interface is set to "everything". The
        // defaults are false and "selection", so out of the box it stays off.
        if (talk && talkingInterface.equals(Application.TALKING_INTERFACE_EVERYTHING_VALUE)) {
            TalkingInterface.getDefaultInterface().setRunning(true);
            // Registered globally for mouse motion, so the talking interface sees movement over
            // every window.
            Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }
        PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // A change to either key re-reads both preferences. The interface is started or
                // stopped to match, and its AWT listener is added or removed accordingly.
                if (Application.TALKING_INTERFACE_KEY.equals(evt.getPropertyName()) || Application.TALKING_KEY.equals(evt.getPropertyName())) {
                    boolean talk = PreferenceManager.roaming.getBoolean(Application.TALKING_KEY, false);
                    String talkingInterface = PreferenceManager.roaming.getString(Application.TALKING_INTERFACE_KEY, Application.TALKING_INTERFACE_SELECTION_VALUE);
                    if (talk && talkingInterface.equals(Application.TALKING_INTERFACE_EVERYTHING_VALUE)) {
                        TalkingInterface.getDefaultInterface().setRunning(true);
                        Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
                    }
                    else {
                        TalkingInterface.getDefaultInterface().setRunning(false);
                        Toolkit.getDefaultToolkit().removeAWTEventListener(TalkingInterface.getDefaultInterface());
                    }
                }
            }
        });
    }



    /**
     * Traverses the UIManager defaults and replaces any
     * DejaVu Sans font Objects with Verdana of the same
     * style and size.
     */
    private static void removeDejaVuFont() {
        // UIManager.get resolves each key through all default layers. Any font whose family is
        // exactly "DejaVu Sans" is replaced. For example, bold 12pt DejaVu Sans becomes bold 12pt
        // Verdana.
        Enumeration e = UIManager.getDefaults().keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof Font) {
                Font font = (Font)value;
                if (font.getFamily().equals("DejaVu Sans")) {
                    UIManager.put(key, new Font("Verdana", font.getStyle(), font.getSize()));
                }
            }
        }
    }


    /**
     * These are the keys and values read from the roaming preferences by setLookAndFeel and its
     * listener.
     */
    public static final String TALKING_KEY = "application.talking";
    public static final String TALKING_INTERFACE_KEY = "application.talking.interface";
    public static final String TALKING_INTERFACE_SELECTION_VALUE = "selection";
    public static final String TALKING_INTERFACE_EVERYTHING_VALUE = "everything";
    public static final String TALK_TOOLBAR_KEY = "application.talk.toolbar";



    ////////////////////////////////////////////////////////////////
    //          Stub Application                                      //
    ////////////////////////////////////////////////////////////////

    public static class StubApplication extends Application {
	/**
	 * setApplication runs first so the initializers after it see this name. It only takes effect
	 * if no name was set earlier, and the version is always 0.0.
	 */
	public StubApplication(String name) {
	    setApplication(name, 0.0f);
	    // The preference file name is derived from the application name, for example "Demo"
	    // becomes "Demo.pref".
	    PreferenceManager.initialize(name + ".pref", null);
	    com.t4l.io.SessionManager.initialize(name, 0.0f, true);
	    MovieUtilities.initialize();
	    ImageUtilities.initialize(true);
	}
    }




}
