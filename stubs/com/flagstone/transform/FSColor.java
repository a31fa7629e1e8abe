/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces com.flagstone.transform.FSColor
 * of the Transform SWF 2 API; wraps datatype.Color.
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.Color;

public class FSColor {
    Color color;

    public FSColor(Color color) {
        this.color = color;
    }

    public int getRed() {
        return color.getRed();
    }

    public int getGreen() {
        return color.getGreen();
    }

    public int getBlue() {
        return color.getBlue();
    }

    public int getAlpha() {
        return color.getAlpha();
    }

    public String toString() {
        return color.toString();
    }
}
