package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

/**
 * Changes the volume of audio entries, or the start time, duration and track of one entry. The
 * entries are kept by reference, since they need not belong to a document.
 */
public class ChangeAudioEntryAction extends Action {
	static final int VOLUME = 0;
	static final int TIME = 1;

	int type;
	AudioEntry[] entries;

	float newVolume;
	float[] oldVolumes;

	double newStartTime, newDuration;
	AudioTrack newTrack;
	double oldStartTime, oldDuration;
	AudioTrack oldTrack;
	int oldIndex;

	/**
	 * Sets the volume (0 to 1) of the entries.
	 */
	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry[] entries, float volume) throws LockedException {
		super(docEditor, entries);
		this.entries = copy(entries);
		this.type = VOLUME;
		this.newVolume = volume;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry entry, float volume) throws LockedException {
		this(docEditor, new AudioEntry[] { entry }, volume);
	}

	/**
	 * Moves the entry to the start time on the track and gives it the duration, in seconds.
	 */
	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry entry, double startTime, double duration, AudioTrack track) throws LockedException {
		super(docEditor, new DocumentNode[] { entry });
		this.entries = new AudioEntry[] { entry };
		this.type = TIME;
		this.newStartTime = startTime;
		this.newDuration = duration;
		this.newTrack = track;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	static AudioEntry[] copy(AudioEntry[] entries) {
		AudioEntry[] copy = new AudioEntry[entries.length];
		System.arraycopy(entries, 0, copy, 0, entries.length);
		return copy;
	}

	/**
	 * Successive volume changes of the same entries merge into one, which undoes to the volumes
	 * before the first.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		ChangeAudioEntryAction a = (ChangeAudioEntryAction) earlierAction;
		if (type != VOLUME || a.type != VOLUME || a.entries.length != entries.length) {
			return false;
		}
		for (int i = 0; i < entries.length; i++) {
			if (a.entries[i] != entries[i]) {
				return false;
			}
		}
		oldVolumes = a.oldVolumes;
		return true;
	}

	protected void doWork() throws Exception {
		if (type == VOLUME) {
			// The old volumes are kept from the first run, so a redo does not record the new ones.
			if (oldVolumes == null) {
				oldVolumes = new float[entries.length];
				for (int i = 0; i < entries.length; i++) {
					oldVolumes[i] = entries[i].getVolume();
				}
			}
			for (int i = 0; i < entries.length; i++) {
				entries[i].setVolume(newVolume);
			}
		} else {
			AudioEntry e = entries[0];
			oldStartTime = e.getStartTime();
			oldDuration = e.getDuration();
			oldTrack = e.getParent() instanceof AudioTrack ? (AudioTrack) e.getParent() : null;
			oldIndex = oldTrack == null ? -1 : oldTrack.getIndex(e);
			e.setStartTime(newStartTime);
			e.setDuration(newDuration);
			move(e, newTrack, -1);
		}
	}

	protected void undoWork() throws Exception {
		if (type == VOLUME) {
			for (int i = 0; i < entries.length; i++) {
				entries[i].setVolume(oldVolumes[i]);
			}
		} else {
			AudioEntry e = entries[0];
			e.setStartTime(oldStartTime);
			e.setDuration(oldDuration);
			move(e, oldTrack, oldIndex);
		}
	}

	/**
	 * Puts the entry on the track, at the index or at the end, unless it is already there.
	 */
	static void move(AudioEntry e, AudioTrack track, int index) {
		if (track == null || e.getParent() == track) {
			return;
		}
		e.removeFromParent();
		if (index < 0 || index > track.getChildCount()) {
			track.add(e);
		} else {
			track.insert(e, index);
		}
	}
}
