/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSRemoveObject2 of the Transform SWF 2 API; wraps Remove2.
 */
package com.flagstone.transform;

public class FSRemoveObject2 extends FSMovieObject {
    public FSRemoveObject2(int layer) {
        super(new Remove2(layer));
    }

    public FSRemoveObject2(Remove2 remove) {
        super(remove);
    }
}
