/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces com.flagstone.transform.FSBounds
 * of the Transform SWF 2 API; wraps datatype.Bounds (coordinates in twips).
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.Bounds;

public class FSBounds {
    Bounds bounds;

    public FSBounds(int minX, int minY, int maxX, int maxY) {
        this(new Bounds(minX, minY, maxX, maxY));
    }

    public FSBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    public int getMinX() {
        return bounds.getMinX();
    }

    public int getMinY() {
        return bounds.getMinY();
    }

    public int getWidth() {
        return bounds.getWidth();
    }

    public int getHeight() {
        return bounds.getHeight();
    }

    public String toString() {
        return bounds.toString();
    }
}
