/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSStartSound of the Transform SWF 2 API; wraps sound.StartSound.
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.StartSound;

public class FSStartSound extends FSMovieObject {
    public FSStartSound(FSSound sound) {
        super(new StartSound(sound.info));
    }

    public FSStartSound(StartSound start) {
        super(start);
    }
}
