/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.util.FSSoundConstructor of the Transform SWF 2 API: reads a WAV or MP3
 * file and makes an event sound (sound.DefineSound) or a streaming sound header and blocks,
 * through util.sound.SoundFactory.
 */
package com.flagstone.transform.util;

import com.flagstone.transform.FSDefineSound;
import com.flagstone.transform.FSSoundStreamBlock;
import com.flagstone.transform.FSSoundStreamHead2;
import com.flagstone.transform.sound.DefineSound;
import com.flagstone.transform.util.sound.SoundFactory;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

public class FSSoundConstructor {
    File file;
    DefineSound sound;
    /** The factory that hands out stream blocks, and the index of the next block it gives. */
    SoundFactory stream;
    int nextBlock;
    int streamSamplesPerBlock;

    public FSSoundConstructor() {
    }

    public FSSoundConstructor(String path) throws IOException, DataFormatException {
        setSound(path);
    }

    /** Loads the sound in the given file; throws if the file cannot be read as WAV or MP3. */
    public void setSound(String path) throws IOException, DataFormatException {
        File f = new File(path);
        SoundFactory factory = new SoundFactory();
        factory.read(f);
        sound = factory.defineSound(1);
        file = f;
        stream = null;
    }

    public int getSampleRate() {
        return sound.getRate();
    }

    public int getSamplesPerChannel() {
        return sound.getSampleCount();
    }

    public FSDefineSound defineSound(int soundId) {
        DefineSound s = new DefineSound(sound);
        s.setIdentifier(soundId);
        return new FSDefineSound(s);
    }

    /** The header of a stream that plays samplesPerBlock samples in each frame. */
    public FSSoundStreamHead2 streamHeader(int samplesPerBlock) {
        try {
            return new FSSoundStreamHead2(openStream(samplesPerBlock));
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Block number index of the stream, each holding samplesPerBlock samples. */
    public FSSoundStreamBlock streamBlock(int index, int samplesPerBlock) {
        try {
            if(stream==null || samplesPerBlock!=streamSamplesPerBlock || index<nextBlock)
                openStream(samplesPerBlock);
            while(nextBlock<index) {
                stream.streamSound();
                nextBlock++;
            }
            nextBlock++;
            return new FSSoundStreamBlock(stream.streamSound());
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private com.flagstone.transform.MovieTag openStream(int samplesPerBlock) throws IOException, DataFormatException {
        stream = new SoundFactory();
        stream.read(file);
        streamSamplesPerBlock = samplesPerBlock;
        nextBlock = 0;
        return stream.streamHeader((float)sound.getRate()/samplesPerBlock);
    }
}
