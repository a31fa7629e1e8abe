/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSSoundStreamBlock of the Transform SWF 2 API: one block of a streaming
 * sound (sound.SoundStreamBlock).
 */
package com.flagstone.transform;

public class FSSoundStreamBlock extends FSMovieObject {
    public FSSoundStreamBlock(MovieTag block) {
        super(block);
    }
}
