/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSPlaceObject2 of the Transform SWF 2 API; wraps Place2.
 */
package com.flagstone.transform;

public class FSPlaceObject2 extends FSMovieObject {
    /** Places the object with the given identifier on a layer at (x, y) in twips. */
    public FSPlaceObject2(int identifier, int layer, int x, int y) {
        super(Place2.show(identifier, layer, x, y));
    }

    public FSPlaceObject2(Place2 place) {
        super(place);
    }

    public int getLayer() {
        return ((Place2)tag).getLayer();
    }
}
