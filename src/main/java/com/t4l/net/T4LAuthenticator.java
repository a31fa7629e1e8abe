/*
 * Supplies proxy credentials to the JDK networking layer. It reads them from system properties
 * chosen by the requesting protocol, and returns nothing unless both a name and a password are
 * set.
 */
package com.t4l.net;

import com.t4l.debug.Debugger;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang.StringUtils;

/**
 * Determine the proxy authentication name and password from system properties.
 */
class T4LAuthenticator extends Authenticator {
    /**
     * Override of default prompter.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        // When debugging, each detail of the request is printed to standard output; the password
        // itself is never printed.
        if (Debugger.isDebugging()) {
            System.out.println("Protocol: " + getRequestingProtocol());
            System.out.println("Prompt: " + getRequestingPrompt());
            System.out.println("Host: " + getRequestingHost());
            System.out.println("Port: " + getRequestingPort());
            System.out.println("Scheme: " + getRequestingScheme());
            System.out.println("Site: " + getRequestingSite());
        }
        
        String user = null, password = null;
        // Matching is by substring of the lower-cased protocol, tried in the order socks, http,
        // ftp. A protocol containing none of these leaves both values null, so null is returned.
        String protocol = getRequestingProtocol().toLowerCase();
        if (protocol.indexOf("socks") != -1) {
            user = System.getProperty("java.net.socks.username");
            password = System.getProperty("java.net.socks.password");
        } else if (protocol.indexOf("http") != -1) {
            user = System.getProperty("http.proxyUser");
            password = System.getProperty("http.proxyPassword");
        } else if (protocol.indexOf("ftp") != -1) {
            user = System.getProperty("ftp.proxyUser");
            password = System.getProperty("ftp.proxyPassword");
        }
        // Both values must be non-null and non-empty. Returning null tells the JDK that no
        // credentials are available.
        if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(password)) {
            return new PasswordAuthentication(user, password.toCharArray());
        } else {
            return null;
        }
    }
}
