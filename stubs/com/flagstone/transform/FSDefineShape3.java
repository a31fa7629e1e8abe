/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSDefineShape3 of the Transform SWF 2 API; wraps shape.DefineShape3.
 */
package com.flagstone.transform;

import com.flagstone.transform.shape.DefineShape3;

public class FSDefineShape3 extends FSDefineObject {
    public FSDefineShape3(DefineShape3 shape) {
        super(shape);
    }

    public FSBounds getBounds() {
        return new FSBounds(((DefineShape3)tag).getBounds());
    }
}
