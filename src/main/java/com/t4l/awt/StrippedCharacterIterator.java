/*
 * Wraps another attributed iterator and hides one attribute of it: that attribute is dropped from
 * attribute maps and key sets, reading it gives null, and its run covers the whole text. Every
 * index and character call is passed straight to the wrapped iterator, so the two share one
 * position.
 */
package com.t4l.awt;

import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** An AttributedCharacterIterator that hides one attribute of another iterator. */
public class StrippedCharacterIterator implements AttributedCharacterIterator {
    AttributedCharacterIterator i;
    Attribute stripped;

    public StrippedCharacterIterator(AttributedCharacterIterator i, Attribute stripped) {
        this.i = i;
        this.stripped = stripped;
    }

    /**
     * The key set lacks the hidden attribute, so a change in that attribute alone does not end a
     * run.
     */
    public int getRunStart() { return i.getRunStart(getAllAttributeKeys()); }
    public int getRunStart(Attribute attribute) {
        // The hidden attribute is absent everywhere, so its one run spans from the begin index to
        // the end index.
        if (attribute.equals(stripped)) return getBeginIndex();
        return i.getRunStart(attribute);
    }
    public int getRunStart(Set attributes) { return i.getRunStart(strip(attributes)); }
    public int getRunLimit() { return i.getRunLimit(getAllAttributeKeys()); }
    public int getRunLimit(Attribute attribute) {
        if (attribute.equals(stripped)) return getEndIndex();
        return i.getRunLimit(attribute);
    }
    public int getRunLimit(Set attributes) { return i.getRunLimit(strip(attributes)); }

    public Map getAttributes() {
        // Copies the map before removing, so the wrapped iterator's map is never changed.
        Map m = new HashMap(i.getAttributes());
        m.remove(stripped);
        return m;
    }

    public Object getAttribute(Attribute attribute) {
        if (attribute.equals(stripped)) return null;
        return i.getAttribute(attribute);
    }

    public Set getAllAttributeKeys() { return strip(i.getAllAttributeKeys()); }

    private Set strip(Set s) {
        Set s2 = new HashSet(s);
        s2.remove(stripped);
        return s2;
    }

    public char first() { return i.first(); }
    public char last() { return i.last(); }
    public char current() { return i.current(); }
    public char next() { return i.next(); }
    public char previous() { return i.previous(); }
    public char setIndex(int position) { return i.setIndex(position); }
    public int getBeginIndex() { return i.getBeginIndex(); }
    public int getEndIndex() { return i.getEndIndex(); }
    public int getIndex() { return i.getIndex(); }

    public Object clone() {
        // Wrapping a clone of the inner iterator lets the copy move without moving this one.
        return new StrippedCharacterIterator((AttributedCharacterIterator) i.clone(), stripped);
    }
}
