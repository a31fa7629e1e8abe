/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSLineStyle of the Transform SWF 2 API: a line style of a shape
 * (linestyle.LineStyle), held and passed on by the SWF reader.
 */
package com.flagstone.transform;

import com.flagstone.transform.linestyle.LineStyle;

public class FSLineStyle {
    LineStyle lineStyle;

    public FSLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    /** The 3.0.2 line style. */
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public String toString() {
        return String.valueOf(lineStyle);
    }
}
