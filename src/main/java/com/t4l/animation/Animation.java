package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;

/**
 * A sequence of frames of a fixed size, with optional audio tracks, that can be played back or
 * exported as a movie.
 */
public interface Animation {

    public int getWidth();

    public int getHeight();

    public int getFrameCount();

    /**
     * The length of a frame in units of the given timescale (units per second).
     */
    public int getFrameLength( int frame, int timescale );

    /**
     * Paints a frame and returns the areas that changed.
     */
    public Rectangle[] paint( Graphics2D g, int frame );

    public int getAudioTrackCount();

    public AudioTrack getAudioTrack( int index );

    /**
     * The files that hold the audio of this animation.
     */
    public File[] getAudioFiles();

    /**
     * The length in seconds.
     */
    public double getLength();

    public String getName();

    /**
     * Returns true when the name changed.
     */
    public boolean setName( String name );

    public boolean isRenameable();

    public int getPreferredTimeScale();

    public boolean canAdjustFps();

    public void setFps( int fps );

    public boolean isFrameAlphaEnabled( int frame );
}
