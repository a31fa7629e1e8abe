/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSCoordTransform of the Transform SWF 2 API: a placement matrix
 * (datatype.CoordTransform), held and passed on by the SWF reader.
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.CoordTransform;

public class FSCoordTransform {
    CoordTransform coordTransform;

    public FSCoordTransform(CoordTransform coordTransform) {
        this.coordTransform = coordTransform;
    }

    /** The 3.0.2 matrix. */
    public CoordTransform getCoordTransform() {
        return coordTransform;
    }

    public String toString() {
        return String.valueOf(coordTransform);
    }
}
