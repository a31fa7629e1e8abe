/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSColorTransform of the Transform SWF 2 API: a colour transform
 * (datatype.ColorTransform), held and passed on by the SWF reader.
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.ColorTransform;

public class FSColorTransform {
    ColorTransform colorTransform;

    public FSColorTransform(ColorTransform colorTransform) {
        this.colorTransform = colorTransform;
    }

    /** The 3.0.2 colour transform. */
    public ColorTransform getColorTransform() {
        return colorTransform;
    }

    public String toString() {
        return String.valueOf(colorTransform);
    }
}
