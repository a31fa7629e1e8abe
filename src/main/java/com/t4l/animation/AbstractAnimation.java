package com.t4l.animation;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;

import java.io.File;
import java.util.Vector;

/**
 * The parts of an Animation that follow from its frames and audio tracks: its length, its name
 * and the files of its audio. Subclasses supply the size, the frames and the tracks.
 */
public abstract class AbstractAnimation implements Animation {
	String name = "Untitled";

	public AbstractAnimation() {
	}

	/**
	 * The sum of the frame lengths, in seconds, measured in milliseconds.
	 */
	public double getLength() {
		long sum = 0;
		int count = getFrameCount();
		for (int i = 0; i < count; i++) {
			sum += getFrameLength(i, 1000);
		}
		return sum / 1000.0;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns false when the name is unchanged.
	 */
	public boolean setName(String name) {
		if (this.name.equals(name)) {
			return false;
		}
		this.name = name;
		return true;
	}

	public boolean isRenameable() {
		return true;
	}

	/**
	 * 600 units per second divide evenly into 24, 25 and 30 frames per second.
	 */
	public int getPreferredTimeScale() {
		return 600;
	}

	/**
	 * The frame lengths come from the subclass, so the rate cannot be set from outside.
	 */
	public boolean canAdjustFps() {
		return false;
	}

	public void setFps(int fps) {
		throw new UnsupportedOperationException("The frame rate of this animation cannot be changed.");
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return false;
	}

	/**
	 * The files of every audio entry on every track, each listed once, in track order.
	 */
	public File[] getAudioFiles() {
		Vector v = new Vector();
		int trackCount = getAudioTrackCount();
		for (int i = 0; i < trackCount; i++) {
			AudioTrack track = getAudioTrack(i);
			if (track == null) {
				continue;
			}
			for (int j = 0; j < track.getAudioEntryCount(); j++) {
				AudioEntry entry = track.getAudioEntry(j);
				File file = entry == null ? null : entry.getFile();
				if (file != null && !v.contains(file)) {
					v.add(file);
				}
			}
		}
		return (File[]) v.toArray(new File[v.size()]);
	}
}
