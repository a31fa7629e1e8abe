/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSDefineSound of the Transform SWF 2 API; wraps sound.DefineSound (an
 * event sound).
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.DefineSound;

public class FSDefineSound extends FSDefineObject {
    public FSDefineSound(DefineSound sound) {
        super(sound);
    }
}
