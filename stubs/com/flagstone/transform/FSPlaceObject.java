/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSPlaceObject of the Transform SWF 2 API; wraps Place, as read from a
 * movie file.
 */
package com.flagstone.transform;

public class FSPlaceObject extends FSMovieObject {
    public FSPlaceObject(Place place) {
        super(place);
    }
}
