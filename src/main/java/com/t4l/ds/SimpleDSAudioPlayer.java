/*
 * Plays one audio file through a dsj graph. supportsFile compares the file's type against a list
 * built on first use. setFile disposes any old graph and leaves the new one paused at time 0. play
 * blocks, starting from 0 and polling every 50 ms until the time reaches the duration, and fires
 * change listeners before and after. stop seeks to the end, which makes isPlaying false and ends a
 * concurrent play loop.
 */
package com.t4l.ds;

import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.io.MiscIO;

import de.rennotro.dsj.DSFiltergraph;

import java.io.File;
import java.util.Vector;

public class SimpleDSAudioPlayer extends SimpleAudioPlayer {

    /**
     * Built on the first supportsFile call and shared by all instances.
     */
    static Vector supportedTypes;

    public static boolean supportsFile(File file) {
        if (supportedTypes == null) {
            supportedTypes = new Vector();
            String[] readableTypes = new String[]{
                "wav",
                "au",
                "mp3",
                "mpg3",
                "wave",
                "aifc",
                "midi",
                "mid",
                "m4v",
                "mp4",
                "mpg4",
                "m4a",};

            for (int i = 0; i < readableTypes.length; i++) {
                supportedTypes.add(readableTypes[i]);
            }
        }
        String type = MiscIO.getFileType(file, true);
        // The match is an exact string comparison against the list.
        return supportedTypes.contains(type);
    }
    DSFiltergraph movie;

    public SimpleDSAudioPlayer(File file) throws Exception {
        setFile(file);
    }

    public void setFile(File file) throws Exception {
        // The old graph is disposed before the new one is built, so only one graph per player is
        // live.
        super.setFile(file);
        if (movie != null) {
            movie.stop();
            movie.dispose();
        }
        movie = DSFiltergraph.createDSFiltergraph(file.getAbsolutePath(), 2, null);
        movie.setTimeValue(0);
        movie.pause();
    }

    public void dispose() throws Exception {
        // The graph is disposed but the field still refers to it.
        movie.stop();
        movie.dispose();
        file = null;
    }

    public boolean isPlaying() {
        // Treats the movie as playing until its time reaches the duration.
        try {
            // Any exception while reading the time counts as not playing.
            if (movie.getTime() < movie.getDuration()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public void play() throws Exception {
        movie.setTimeValue(0);
        // The stored volume is applied again at each play, so a graph made by setFile picks it up.
        movie.setVolume(volume);
        movie.play();
        fireChangeListeners();
        // Blocks the caller until the end is reached or stop seeks there.
        while (isPlaying()) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                // do nothing.
            }
        }
        fireChangeListeners();
    }

    public void stop() throws Exception {
        movie.pause();
        // Seeking to the end is how stop ends play's polling loop.
        movie.setTimeValue(movie.getDuration());
        fireChangeListeners();
    }

    float volume = 1f;

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        // Only a changed value is forwarded, and only once a graph exists.
        if (this.volume != volume) {
            this.volume = volume;
            if (movie != null) {
                movie.setVolume(volume);
            }
        }
    }
}
