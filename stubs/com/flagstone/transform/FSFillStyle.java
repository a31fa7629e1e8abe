/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSFillStyle of the Transform SWF 2 API: a fill style of a shape
 * (fillstyle.FillStyle), held and passed on by the SWF reader.
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.FillStyle;

public class FSFillStyle {
    FillStyle fillStyle;

    public FSFillStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
    }

    /** The 3.0.2 fill style; null for the fill a glyph takes from its text. */
    public FillStyle getFillStyle() {
        return fillStyle;
    }

    public String toString() {
        return String.valueOf(fillStyle);
    }
}
