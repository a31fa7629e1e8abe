package com.t4l.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * A ResourceBundle read from .properties files on disk rather than from
 * the class path.
 * <P>Given "dir/index.properties" and the locale es_MX, the files
 * "dir/index_es_MX.properties", "dir/index_es.properties" and
 * "dir/index.properties" are read where they exist, and a key missing from
 * one is looked up in the next, as ResourceBundle.getBundle does for
 * bundles on the class path.
 */
public class ExternalResourceBundle extends ResourceBundle {

    Properties properties;

    protected ExternalResourceBundle(Properties properties) {
        this.properties = properties;
    }

    public static ResourceBundle getBundle(File file) {
        return getBundle(file, Locale.getDefault());
    }

    /**
     * @param file the base properties file
     * @param locale the locale, or null for the default one
     * @throws MissingResourceException if none of the files can be read
     */
    public static ResourceBundle getBundle(File file, Locale locale) {
        if (locale == null)
            locale = Locale.getDefault();

        String name = file.getName();
        String suffix = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            suffix = name.substring(dot);
            name = name.substring(0, dot);
        }

        // From the most general file to the most specific one.
        Vector candidates = new Vector();
        candidates.add(file);
        if (locale.getLanguage().length() > 0) {
            String s = name + "_" + locale.getLanguage();
            candidates.add(new File(file.getParentFile(), s + suffix));
            if (locale.getCountry().length() > 0) {
                s = s + "_" + locale.getCountry();
                candidates.add(new File(file.getParentFile(), s + suffix));
                if (locale.getVariant().length() > 0) {
                    s = s + "_" + locale.getVariant();
                    candidates.add(new File(file.getParentFile(), s + suffix));
                }
            }
        }

        ExternalResourceBundle bundle = null;
        IOException lastError = null;
        for (int i = 0; i < candidates.size(); i++) {
            File f = (File) candidates.get(i);
            if (!f.isFile())
                continue;
            try {
                ExternalResourceBundle next = new ExternalResourceBundle(load(f));
                if (bundle != null)
                    next.setParent(bundle);
                bundle = next;
            } catch (IOException e) {
                lastError = e;
            }
        }
        if (bundle == null)
            throw new MissingResourceException("Can't read " + file
                    + (lastError == null ? "" : ": " + lastError), ExternalResourceBundle.class.getName(), "");
        return bundle;
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(f);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    protected Object handleGetObject(String key) {
        return properties.getProperty(key);
    }

    public Enumeration getKeys() {
        Set keys = new HashSet(properties.stringPropertyNames());
        if (parent != null) {
            Enumeration e = parent.getKeys();
            while (e.hasMoreElements())
                keys.add(e.nextElement());
        }
        return Collections.enumeration(keys);
    }
}
