package com.t4l.net;

import java.net.Authenticator;

/**
 * The HTTP proxy settings of this program.
 * <P>They are the JVM's own proxy properties (http.proxyHost,
 * http.proxyPort, http.proxyUser, http.proxyPassword), which the
 * preferences fill from their "System." keys and the proxy dialogs set.
 */
public class Proxy {

    /** Set to "true" or "false" to turn the proxy on or off whatever the host. */
    public static final String PROXY_SET_KEY = "Proxy.proxySet";
    /** The JVM's older name for the same switch. */
    public static final String LEGACY_PROXY_SET_KEY = "proxySet";

    private static boolean initialized = false;

    /**
     * Lets Java's own URL connections answer a proxy's request for a name
     * and password from the settings, as HttpClientFactory does for its
     * clients.
     */
    public static synchronized void initialize() {
        if (initialized)
            return;
        initialized = true;
        Authenticator.setDefault(new T4LAuthenticator());
    }

    /**
     * A switch set to "false" turns the proxy off; set to "true" it turns
     * it on; otherwise the proxy is on when a host is given.
     */
    public static boolean isHttpProxyActive() {
        String set = System.getProperty(PROXY_SET_KEY);
        if (set == null)
            set = System.getProperty(LEGACY_PROXY_SET_KEY);
        if (set != null && set.trim().length() > 0)
            return set.trim().equalsIgnoreCase("true");
        return getHttpProxyHost() != null;
    }

    /**
     * @return the host, or null if none is set.
     */
    public static String getHttpProxyHost() {
        return nonEmpty(System.getProperty("http.proxyHost"));
    }

    /**
     * @return the port, or -1 if none (or no number) is set.
     */
    public static int getHttpProxyPort() {
        String port = nonEmpty(System.getProperty("http.proxyPort"));
        if (port == null)
            return -1;
        try {
            return Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String getHttpProxyUser() {
        return nonEmpty(System.getProperty("http.proxyUser"));
    }

    public static String getHttpProxyPassword() {
        return nonEmpty(System.getProperty("http.proxyPassword"));
    }

    private static String nonEmpty(String s) {
        if (s == null || s.trim().length() == 0)
            return null;
        return s;
    }
}
