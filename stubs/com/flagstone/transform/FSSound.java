/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces com.flagstone.transform.FSSound
 * of the Transform SWF 2 API: how an event sound is played (sound.SoundInfo).
 */
package com.flagstone.transform;

import com.flagstone.transform.coder.SWFDecoder;
import com.flagstone.transform.sound.Envelope;
import com.flagstone.transform.sound.SoundInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FSSound {
    SoundInfo info;

    /** Starts the sound with the given identifier; loopCount 0 plays it once. */
    public FSSound(int identifier, int loopCount) {
        info = new SoundInfo(identifier, SoundInfo.Mode.START, loopCount, null);
    }

    /** Sets the envelope from a list of FSEnvelope points. */
    public void setEnvelopes(ArrayList envelopes) {
        Envelope envelope;
        try {
            // 3.0.2 has no public constructor for an empty envelope: decode one with no levels.
            envelope = new Envelope(new SWFDecoder(new ByteArrayInputStream(new byte[] {0})));
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
        for(int a = 0; a<envelopes.size(); a++) {
            envelope.add(((FSEnvelope)envelopes.get(a)).level);
        }
        info.setEnvelope(envelopes.size()==0 ? null : envelope);
    }
}
