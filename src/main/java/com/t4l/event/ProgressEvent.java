package com.t4l.event;

import javax.swing.event.ChangeEvent;

/**
 * A ChangeEvent that reports how far a task (such as playing a sound) has
 * come: a fraction from 0 to 1, and whether the task has finished.
 */
public class ProgressEvent extends ChangeEvent {
	private final double progress;
	private final boolean finished;

	/**
	 * @param source   the object doing the task
	 * @param progress the fraction done, from 0 to 1
	 * @param finished true if the task has ended
	 */
	public ProgressEvent(Object source, double progress, boolean finished) {
		super(source);
		this.progress = progress;
		this.finished = finished;
	}

	/**
	 * Returns the fraction done, from 0 to 1.
	 */
	public double getProgress() {
		return progress;
	}

	/**
	 * Returns true if the task has ended (completed or stopped).
	 */
	public boolean isFinished() {
		return finished;
	}
}
