/*
 * Wraps a plain Runnable as a TimerTask for ActionManager's timer, logging anything it throws and
 * skipping runs that come within 25 ms of the previous run's end.
 */
package com.t4l.action;

import com.t4l.error.ErrorManager;

import java.util.TimerTask;

final class RunnableTimerTask extends TimerTask {
	boolean cancelled;
	long lastRun;
	private final Runnable runnable;

	RunnableTimerTask(Runnable runnable) {
		this.runnable = runnable;
		this.cancelled = false;
		this.lastRun = 0;
	}

	public boolean cancel() {
		cancelled = true;
		return super.cancel();
	}

	public void run() {
		if (System.currentTimeMillis() - lastRun < 25L) return;
		try {
			if (!cancelled) runnable.run();
		} catch (Throwable t) {
			ErrorManager.println(t);
		}
		lastRun = System.currentTimeMillis();
	}
}
