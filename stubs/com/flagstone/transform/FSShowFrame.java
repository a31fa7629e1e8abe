/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSShowFrame of the Transform SWF 2 API; wraps ShowFrame.
 */
package com.flagstone.transform;

public class FSShowFrame extends FSMovieObject {
    public FSShowFrame() {
        super(ShowFrame.getInstance());
    }
}
