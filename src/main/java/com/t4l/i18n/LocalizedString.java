/*
 * Text values that can re-resolve themselves when the locale changes. Trivial holds fixed text,
 * Basic looks a key up in a Strings resolver, and Complex concatenates a list of parts. Callers
 * pass the new locale to updateLocale before reading getLocalizedText. Basic.updateLocale changes
 * the locale of the Strings object it holds, and other holders of that object see the change too.
 * toString and compareTo both go through getLocalizedText, so sorting follows the current
 * translation.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Replacement object (for String) that points to a location for localizing itself
 */
abstract public class LocalizedString implements Localizable, Comparable
{
        // the localized text is the string form
    public final String toString() {return getLocalizedText();}

	// To be provided by implementation
    public abstract String getLocalizedText();

        // For comparison methods supplied by TreeSet or TreeMap
    public final int compareTo(Object other)
    {
        // The same object compares as zero without any lookup. Anything that is not a
        // LocalizedString, null included, throws IllegalArgumentException.
        if (other == this) return 0;
        else if (other instanceof LocalizedString) return getLocalizedText().compareTo(((LocalizedString)other).getLocalizedText());
        else throw new IllegalArgumentException("Cannot compare LocalizedString to " + other);
    }

    public static class Complex extends LocalizedString
    {
        /**
         * Parts are kept in append order. append(LocalizedString) can add null entries, and both
         * loops below skip them.
         */
        List components = new ArrayList();

        /**
         * Copies the other list's current parts, not the other object, so later appends to other
         * do not show up here.
         */
        public Complex append(Complex other) {components.addAll(other.components); return this;}
        public Complex append(LocalizedString other) {components.add(other); return this;}
        /**
         * Null text is ignored, so appending null adds nothing.
         */
        public Complex append(final String s) {if (s == null) return this; else return append(new Trivial(s));}
        public Complex append(final Strings strings, final String key)
        {
            return append(new Basic(strings, key));
        }

        /**
         * For example, a Trivial "a" followed by a Basic whose key "k" has no entry gives "ak".
         */
        public String getLocalizedText()
        {
            String localizedString = "";
            LocalizedString next;
            Iterator iter = components.iterator();
            while (iter.hasNext())
            {
                next = (LocalizedString)iter.next();
                if (next != null) localizedString += next.getLocalizedText();
            }
            return localizedString;
        }

        public void updateLocale(Locale l)
        {
            Iterator iter = components.iterator();
            while (iter.hasNext())
            {
                Object next = iter.next();
                if (next instanceof Localizable) ((Localizable)next).updateLocale(l);
            }
        }
    }

    public static class Trivial extends LocalizedString
    {
        String innerString;
        public Trivial(String string)
        {
            // Rejecting null lets equals and hashCode use innerString without checks.
            if (string == null) throw new IllegalArgumentException("Trivial LocalizedString cannot have null inner string");
            innerString = string;
        }
        public String getLocalizedText() {return innerString;}
        /**
         * Equal to any LocalizedString whose current text matches, not only to Trivial instances.
         */
        public boolean equals(Object other)
        {
            if (other == this) return true;
            else if (!(other instanceof LocalizedString)) return false;
            else return innerString.equals(other.toString());
        }
        public int hashCode() {return innerString.hashCode();}
        public void updateLocale(Locale l) {;}
    }

    public static class Basic extends LocalizedString
    {
        protected Strings strings;
        protected String key;
        /**
         * Extra values passed to strings.get along with the key; null when the two-argument
         * constructor is used.
         */
        protected String[] args;
        public Basic(final Strings strings, final String key)
        {
            this(strings, key, null);
        }
        public Basic(final Strings strings, final String key, final String[] args)
        {
            if (key == null) throw new IllegalArgumentException("Cannot have null key in LocalizedString");
            this.strings = strings;
            this.key = key;
            this.args = args;
        }

        /**
         * Falls back to the key when strings is null or has no entry, so the result is never null.
         */
        public String getLocalizedText() {if (strings == null || strings.get(key, args) == null) return key; else return strings.get(key, args);}
        public Strings getStrings() {return strings;}
        public String getKey() {return key;}
        /**
         * Only the key counts, so two Basics with the same key but different resolvers or args are
         * equal.
         */
        public boolean equals(Object other)
        {
            if (other == this) return true;
            else if (!(other instanceof LocalizedString.Basic)) return false;
            else return key.equals(((LocalizedString.Basic)other).key);
        }
        public int hashCode() {return key.hashCode();}

        public void updateLocale(Locale l) {if (strings != null) strings.setLocale(l);}
    }
}
