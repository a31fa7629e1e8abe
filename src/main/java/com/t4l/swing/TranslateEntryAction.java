package com.t4l.swing;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;

import java.util.List;

/**
 * Moves entries of a JTimeline by a time and a number of tracks, as one
 * undoable action. Each entry moves from its track to the track that many
 * rows away, and starts timeDisplacement seconds later (never before 0).
 */
public class TranslateEntryAction extends Action {
	private static final long serialVersionUID = 1L;

	protected JTimeline timeline;
	protected float timeDisplacement;
	protected int trackDisplacement;
	protected Object eventKey;

	/** Where each entry was before the move. */
	protected AudioTrack[] oldTracks;
	protected double[] oldStarts;

	public TranslateEntryAction(DocumentEditor docEditor, JTimeline timeline, List entries, float timeDisplacement,
			int trackDisplacement, Object eventKey) throws LockedException {
		super(docEditor, toArray(entries));
		this.timeline = timeline;
		this.timeDisplacement = timeDisplacement;
		this.trackDisplacement = trackDisplacement;
		this.eventKey = eventKey;
	}

	private static DocumentNode[] toArray(List entries) {
		DocumentNode[] array = new DocumentNode[entries.size()];
		for (int a = 0; a < array.length; a++) {
			array[a] = (DocumentNode)entries.get(a);
		}
		return array;
	}

	private AudioEntry[] getEntries() {
		DocumentNode[] nodes = getChangedObjects();
		AudioEntry[] entries = new AudioEntry[nodes.length];
		for (int a = 0; a < nodes.length; a++) {
			entries[a] = (AudioEntry)nodes[a];
		}
		return entries;
	}

	protected void doWork() throws Exception {
		AudioEntry[] entries = getEntries();
		if (oldTracks == null) {
			oldTracks = new AudioTrack[entries.length];
			oldStarts = new double[entries.length];
			for (int a = 0; a < entries.length; a++) {
				oldTracks[a] = (AudioTrack)entries[a].getParent();
				oldStarts[a] = entries[a].getStartTime();
			}
		}
		// the destinations are found before anything moves, so the track indices stay valid
		AudioTrack[] newTracks = new AudioTrack[entries.length];
		for (int a = 0; a < entries.length; a++) {
			int index = timeline.getIndexOf((TimelineTrack)oldTracks[a]);
			newTracks[a] = (AudioTrack)timeline.getTimelineTrack(index + trackDisplacement);
		}
		for (int a = 0; a < entries.length; a++) {
			double start = Math.max(0, oldStarts[a] + timeDisplacement);
			move(entries[a], oldTracks[a], newTracks[a], start);
		}
		timeline.notifyTimeChanged();
	}

	protected void undoWork() throws Exception {
		AudioEntry[] entries = getEntries();
		for (int a = 0; a < entries.length; a++) {
			move(entries[a], (AudioTrack)entries[a].getParent(), oldTracks[a], oldStarts[a]);
		}
		timeline.notifyTimeChanged();
	}

	private static void move(AudioEntry entry, AudioTrack from, AudioTrack to, double start) {
		if (from != null) from.remove(entry);
		entry.setStartTime(start);
		to.addAudioEntry(entry, start);
	}

	/**
	 * Moves made with the same event key (one drag) become one action, which undoes back to where
	 * the entries were before the first of them.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		TranslateEntryAction earlier = (TranslateEntryAction)earlierAction;
		if (eventKey == null || earlier.eventKey == null || !eventKey.equals(earlier.eventKey)) return false;
		if (earlier.timeline != timeline) return false;
		oldTracks = earlier.oldTracks;
		oldStarts = earlier.oldStarts;
		timeDisplacement += earlier.timeDisplacement;
		trackDisplacement += earlier.trackDisplacement;
		return true;
	}
}
