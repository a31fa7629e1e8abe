/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSMovieObject of the Transform SWF 2 API: the base of every tag in an
 * FSMovie. It holds one 3.0.2 MovieTag, which FSMovie encodes.
 */
package com.flagstone.transform;

public class FSMovieObject {
    MovieTag tag;

    public FSMovieObject(MovieTag tag) {
        this.tag = tag;
    }

    /** The 3.0.2 tag this object stands for. */
    public MovieTag getTag() {
        return tag;
    }

    public String toString() {
        return String.valueOf(tag);
    }
}
