package com.t4l.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Run when the program exits, for a Strings table that logs the keys it is
 * asked for: prints the keys of the table's bundle that were never asked
 * for during the run, so unused entries can be found.
 */
public class KeyLogShutdownHook extends Thread {

    Strings strings;

    public KeyLogShutdownHook(Strings strings) {
        super("KeyLogShutdownHook");
        this.strings = strings;
    }

    public void run() {
        if (strings.res == null)
            return;
        Vector used = strings.keyLog == null ? new Vector() : (Vector) strings.keyLog.clone();
        Vector unused = new Vector();
        Enumeration e = strings.res.getKeys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            if (!used.contains(key) && !unused.contains(key))
                unused.add(key);
        }
        System.out.println("Strings " + strings.baseName + ": " + used.size()
                + " keys used, " + unused.size() + " keys never used:");
        for (int i = 0; i < unused.size(); i++)
            System.out.println("\t" + unused.get(i));
    }
}
