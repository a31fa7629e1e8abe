package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Reads the frames of a movie one after another, from the first to the last.
 */
public abstract class FrameIterator {

	public abstract AudioTrack[] getAudioTracks();

	public abstract Dimension getSize();

	/**
	 * Releases the movie. No frames can be read afterwards.
	 */
	public abstract void dispose();

	/**
	 * The BufferedImage type of the frames that nextFrame makes.
	 */
	public abstract int getImageType();

	public abstract boolean hasNext();

	/**
	 * Reads the next frame into dest, or into a new image when dest is null, and returns it. Returns
	 * null when there are no more frames.
	 */
	public abstract BufferedImage nextFrame(BufferedImage dest);

	/**
	 * The length of a frame in units of getTimeScale().
	 */
	public abstract int getFrameLength(int index);

	/**
	 * The units per second of the frame lengths.
	 */
	public abstract int getTimeScale();

	/**
	 * The length of the next frame.
	 */
	public abstract double getFrameLenth();

	/**
	 * The frames per second, or a negative number when the movie has no fixed rate.
	 */
	public abstract int getFrameRate();

	/**
	 * The number of frames, or -1 when it is not known before the end is reached.
	 */
	public int getFrameCount() {
		return -1;
	}
}
