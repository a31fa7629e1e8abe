/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSDefineObject of the Transform SWF 2 API: a tag that defines an object
 * under an identifier (3.0.2 DefineTag).
 */
package com.flagstone.transform;

public class FSDefineObject extends FSMovieObject {
    public FSDefineObject(DefineTag tag) {
        super(tag);
    }
}
