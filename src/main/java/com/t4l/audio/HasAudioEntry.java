package com.t4l.audio;

/**
 * Something that may carry a sound, such as a slide.
 */
public interface HasAudioEntry {
	/**
	 * The sound, or null when there is none.
	 */
	public AudioEntry getAudioEntry();
}
