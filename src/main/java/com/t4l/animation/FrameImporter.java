package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Reads the frames and audio tracks of a movie file so they can be imported as canvases.
 */
public abstract class FrameImporter {
	protected File file;

	protected FrameImporter() {
	}

	protected FrameImporter(File file) {
		this.file = file;
	}

	/**
	 * The file the frames come from.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Returns the frame in a new image, or null when there is no such frame.
	 */
	public abstract BufferedImage getFrame(int frame);

	/**
	 * Draws the frame into dest. Returns false when there is no such frame.
	 */
	public abstract boolean getFrame(int frame, BufferedImage dest);

	/**
	 * The number of frames, or 0 or less when it is not known.
	 */
	public abstract int getEstimatedFrameCount();

	/**
	 * The length of a frame in units of getTimeScale().
	 */
	public abstract int getFrameLength(int frame);

	/**
	 * The units per second of the frame lengths.
	 */
	public abstract int getTimeScale();

	public abstract AudioTrack[] getAudioTracks();

	/**
	 * Whether the frames can have transparent pixels.
	 */
	public abstract boolean supportsTransparency();

	/**
	 * Releases the movie.
	 */
	public abstract void dispose();
}
