package com.t4l.audio;

import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * A sound library: it reads, plays and records the sound files of the types it knows.
 */
public interface AudioToolkit {

	/**
	 * The suffixes, without ".", of the files this toolkit reads.
	 */
	public String[] getReadableFileTypes();

	public AudioEntry createAudioEntry(File file, String name) throws Exception;

	/**
	 * The length of the entry's file in seconds.
	 */
	public double getNaturalDuration(AudioEntry audio) throws Exception;

	/**
	 * "sound" or "music", or null when the file cannot be read.
	 */
	public String getDataType(AudioEntry audio);

	/**
	 * Plays the entry from the given system time (in milliseconds) for the given number of
	 * seconds.
	 */
	public boolean play(AudioEntry audio, boolean blocking, long startTime, double duration) throws Exception;

	/**
	 * Plays the interval intervalStart to intervalStop of the entry's file, from startTime, at the
	 * given rate. A negative systemStartTime starts at once. The listener hears of the progress.
	 */
	public boolean playClip(AudioEntry audio, long systemStartTime, double startTime, double intervalStart, double intervalStop, float rate, ChangeListener listener) throws Exception;

	public boolean stop(AudioEntry audio) throws Exception;

	/**
	 * Records a new sound. The host is the window the recording dialog belongs to.
	 */
	public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException;

	public boolean copyClip(AudioEntry audio, double startTime, double endTime);

	public boolean cutClip(AudioEntry audio, double startTime, double endTime);

	public boolean deleteClip(AudioEntry audio, double startTime, double endTime) throws Exception;

	public boolean pasteClip(AudioEntry audio, double startTime);

	/**
	 * Releases whatever the toolkit holds.
	 */
	public void shutdown();
}
