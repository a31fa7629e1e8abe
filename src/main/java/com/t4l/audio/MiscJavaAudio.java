package com.t4l.audio;

import javax.sound.sampled.AudioFormat;

/**
 * Java Sound helpers.
 */
public class MiscJavaAudio {

	/**
	 * The recording format of a quality: 16-bit signed little-endian PCM, at 11025 Hz mono for
	 * low, 22050 Hz mono for medium and 44100 Hz stereo for high. An unknown quality gives high.
	 */
	public static AudioFormat getFormat(String quality) {
		if (AudioUtilities.VALUE_QUALITY_LOW.equals(quality)) {
			return new AudioFormat(11025f, 16, 1, true, false);
		} else if (AudioUtilities.VALUE_QUALITY_MED.equals(quality)) {
			return new AudioFormat(22050f, 16, 1, true, false);
		}
		return new AudioFormat(44100f, 16, 2, true, false);
	}
}
