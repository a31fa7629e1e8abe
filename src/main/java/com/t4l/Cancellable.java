package com.t4l;

/**
 * A task that can be asked to stop. The task checks isCancelled() while it
 * works and gives up once it returns true.
 */
public interface Cancellable {

	/**
	 * Asks the task to stop as soon as it can.
	 */
	public void cancel();

	/**
	 * Returns true once cancel() has been called.
	 */
	public boolean isCancelled();
}
