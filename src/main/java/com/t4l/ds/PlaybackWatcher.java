package com.t4l.ds;

import com.t4l.audio.AudioEntry;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;

import de.rennotro.dsj.DSFiltergraph;

import java.io.File;

import javax.swing.event.ChangeListener;

/**
 * Follows one clip that DSAudioToolkit.playClip started. Every toolkit.delay milliseconds it works
 * out the playing position from the system clock, tells the listener how far through the interval
 * it is, and at the interval's end either jumps back to its start (when the toolkit loops the
 * clip itself) or stops the graph and sends a finished event. A stop() for the same file after the
 * play call ends the watch.
 */
class PlaybackWatcher extends Thread {
	final DSAudioToolkit toolkit;
	final boolean looping;
	long startedSystemTime;
	final DSFiltergraph movie;
	final double intervalStop;
	final double intervalStart;
	final long calledAtTime;
	final AudioEntry audio;
	final File file;
	final ChangeListener listener;
	double startTime;

	/**
	 * @param looping true when the toolkit itself loops the interval (no listener was given).
	 * @param startedSystemTime the system time, in milliseconds, at which playback starts.
	 * @param intervalStop the end of the played interval, in seconds of the clip.
	 * @param intervalStart the start of the played interval, in seconds of the clip.
	 * @param calledAtTime the system time of the playClip call.
	 * @param startTime the position, in seconds, at which playback starts.
	 */
	PlaybackWatcher(DSAudioToolkit toolkit, boolean looping, long startedSystemTime, DSFiltergraph movie,
			double intervalStop, double intervalStart, long calledAtTime, AudioEntry audio, File file,
			ChangeListener listener, double startTime) {
		super("DS Playback Watcher");
		this.toolkit = toolkit;
		this.looping = looping;
		this.startedSystemTime = startedSystemTime;
		this.movie = movie;
		this.intervalStop = intervalStop;
		this.intervalStart = intervalStart;
		this.calledAtTime = calledAtTime;
		this.audio = audio;
		this.file = file;
		this.listener = listener;
		this.startTime = startTime;
		setDaemon(true);
	}

	public void run() {
		double length = intervalStop - intervalStart;
		try {
			while (true) {
				try {
					Thread.sleep(toolkit.delay);
				} catch (InterruptedException e) {
					return;
				}
				// A later stop() of this file ends the watch; stop() already released the graph.
				if (DSAudioToolkit.stopLastCalledAt(file) > calledAtTime)
					return;
				double elapsed = (System.currentTimeMillis() - startedSystemTime) / 1000.0 * audio.getRate();
				double position = startTime + elapsed;
				if (position >= intervalStop) {
					if (looping && length > 0) {
						movie.setTimeValue((int) (intervalStart * 1000));
						startedSystemTime = System.currentTimeMillis();
						startTime = intervalStart;
						continue;
					}
					movie.stop();
					if (listener != null)
						listener.stateChanged(new ProgressEvent(audio, 1, true));
					return;
				}
				if (listener != null && length > 0) {
					double progress = Math.max(0, (position - intervalStart) / length);
					listener.stateChanged(new ProgressEvent(audio, progress, false));
				}
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
}
