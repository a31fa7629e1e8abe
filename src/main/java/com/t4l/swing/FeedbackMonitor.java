/*
 * Contract for reporting a cancellable task's progress: a maximum and current progress, an
 * indeterminate mode, a title and note, and whether the task is done or cancelled.
 */
package com.t4l.swing;

import com.t4l.Cancellable;

public interface FeedbackMonitor extends Cancellable
{
	public void setMaximum(int i);

	public int getMaximum();

	public int getProgress();

	public void setProgress(int i);

	public void cancel();

	public boolean isCancelled();

	public void clearStatus();

	public void setTitle(String t);

	public String getTitle();

	public boolean setIndeterminate(boolean b);

	public boolean isIndeterminate();

	public boolean isDone();

	public void finish();

	public void setNote(String n);

	public String getNote();
}
