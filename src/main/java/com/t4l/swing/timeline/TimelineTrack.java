package com.t4l.swing.timeline;

import com.t4l.tree.DocumentNode;

/**
 * A row of a JTimeline: entries (its children), each with a start time
 * and a duration in seconds.
 */
public interface TimelineTrack {

	public int getChildCount();

	public DocumentNode getChildAt(int index);

	/** The index of the entry, or -1 if it is not on this track. */
	public int getIndex(DocumentNode entry);

	/** When the entry at the index starts, in seconds. */
	public double getStartTimeOfChild(int index);

	/** How long the entry at the index lasts, in seconds. */
	public double getDurationOfChild(int index);
}
