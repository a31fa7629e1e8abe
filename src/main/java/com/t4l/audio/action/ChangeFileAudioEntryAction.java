/*
 * Replaces an audio entry's file as an undoable action that never merges with earlier actions.
 * Running the action records the file the entry currently has before setting the new one, and undo
 * puts that recorded file back.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

import java.io.File;

/**
 * Gives an audio entry its original file back, for example after it was resampled.
 */
public class ChangeFileAudioEntryAction extends Action {
	AudioEntry entry;
	File newFile;
	File oldFile;

	public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry entry) throws LockedException {
		// The original file is looked up once, when the action is built, not each time it runs.
		this(docEditor, entry, entry.getOriginalFile());
	}

	public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry entry, File file) throws LockedException {
		super(docEditor, new DocumentNode[] { entry });
		this.entry = entry;
		this.newFile = file;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	/**
	 * The old file is captured on every run, so each undo restores whatever the entry held just
	 * before that run.
	 */
	protected void doWork() throws Exception {
		oldFile = entry.getFile();
		entry.setFile(newFile);
	}

	protected void undoWork() throws Exception {
		entry.setFile(oldFile);
	}
}
