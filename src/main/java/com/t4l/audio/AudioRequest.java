package com.t4l.audio;

/**
 * A request to play or stop an audio entry. It is the source of the action events that tell
 * listeners about playback.
 */
public class AudioRequest {
	AudioEntry entry;
	long startTime;

	/**
	 * @param startTime the system time, in milliseconds, at which the entry plays.
	 */
	public AudioRequest(AudioEntry entry, long startTime) {
		this.entry = entry;
		this.startTime = startTime;
	}

	public AudioRequest(AudioEntry entry) {
		this(entry, System.currentTimeMillis());
	}

	public AudioEntry getEntry() {
		return entry;
	}

	public long getStartTime() {
		return startTime;
	}

	public String toString() {
		return "AudioRequest[entry=" + entry + " startTime=" + startTime + "]";
	}
}
