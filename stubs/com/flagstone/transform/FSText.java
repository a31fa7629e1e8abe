/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces com.flagstone.transform.FSText
 * of the Transform SWF 2 API: one text record of a static text (text.TextSpan). Fields the record
 * does not set read as Integer.MIN_VALUE, and an unset font identifier reads as 0.
 */
package com.flagstone.transform;

import com.flagstone.transform.text.GlyphIndex;
import com.flagstone.transform.text.TextSpan;

import java.util.ArrayList;
import java.util.List;

public class FSText {
    TextSpan span;

    public FSText(TextSpan span) {
        this.span = span;
    }

    /** The glyphs, each as an FSCharacter. */
    public ArrayList getCharacters() {
        List chars = span.getCharacters();
        ArrayList list = new ArrayList();
        for(int a = 0; a<chars.size(); a++) {
            list.add(new FSCharacter((GlyphIndex)chars.get(a)));
        }
        return list;
    }

    /** Null when the record keeps the previous colour. */
    public FSColor getColor() {
        return span.getColor()==null ? null : new FSColor(span.getColor());
    }

    public int getHeight() {
        return value(span.getHeight());
    }

    public int getIdentifier() {
        return span.getIdentifier()==null ? 0 : span.getIdentifier().intValue();
    }

    public int getOffsetX() {
        return value(span.getOffsetX());
    }

    public int getOffsetY() {
        return value(span.getOffsetY());
    }

    private static int value(Integer i) {
        return i==null ? Integer.MIN_VALUE : i.intValue();
    }

    public String toString() {
        return span.toString();
    }
}
