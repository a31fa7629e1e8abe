/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSSoundStreamHead2 of the Transform SWF 2 API: the header of a streaming
 * sound (sound.SoundStreamHead2, or the header tag that util.sound.SoundFactory makes).
 */
package com.flagstone.transform;

public class FSSoundStreamHead2 extends FSMovieObject {
    public FSSoundStreamHead2(MovieTag header) {
        super(header);
    }
}
