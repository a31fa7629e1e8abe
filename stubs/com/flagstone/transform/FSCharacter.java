/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSCharacter of the Transform SWF 2 API: one glyph of a text record
 * (text.GlyphIndex).
 */
package com.flagstone.transform;

import com.flagstone.transform.text.GlyphIndex;

public class FSCharacter {
    GlyphIndex glyph;

    public FSCharacter(GlyphIndex glyph) {
        this.glyph = glyph;
    }

    public int getGlyphIndex() {
        return glyph.getGlyphIndex();
    }

    /** The advance to the next glyph, in twips. */
    public int getAdvance() {
        return glyph.getAdvance();
    }
}
