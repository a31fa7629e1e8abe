/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSEnvelope of the Transform SWF 2 API: one level point of a sound
 * envelope (sound.Envelope.Level).
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.Envelope;

public class FSEnvelope {
    Envelope.Level level;

    /** mark: sample position; left, right: channel levels, 0 to 32768. */
    public FSEnvelope(int mark, int left, int right) {
        level = new Envelope.Level(mark, left, right);
    }

    public String toString() {
        return level.toString();
    }
}
