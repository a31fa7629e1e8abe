package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.SwingUtilities;

/**
 * Edits the selected sound of a track: how long it plays, whether it loops or is stretched to
 * that length, and cutting a stretch out of it. Each change is one undoable step that restores
 * the entry's stored values exactly.
 */
public abstract class AudioEntryEditor extends Editor {

	protected ApplicationFrame frame;

	public AudioEntryEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel());
		this.frame = frame;
	}

	public boolean shouldShow() {
		return getAudioEntries().length > 0;
	}

	public boolean acceptsObject(Object obj) {
		return obj instanceof AudioEntry;
	}

	/**
	 * The selected sounds.
	 */
	public AudioEntry[] getAudioEntries() {
		DocumentNode[] sel = getSelectionModel().getSelection();
		int ctr = 0;
		for (int i = 0; i < sel.length; i++)
			if (sel[i] instanceof AudioEntry)
				ctr++;
		AudioEntry[] e = new AudioEntry[ctr];
		ctr = 0;
		for (int i = 0; i < sel.length; i++)
			if (sel[i] instanceof AudioEntry)
				e[ctr++] = (AudioEntry) sel[i];
		return e;
	}

	/**
	 * The leading selected sound, or the first one, or null.
	 */
	public AudioEntry getAudioEntry() {
		DocumentNode lead = getLeadingSelection();
		if (lead instanceof AudioEntry)
			return (AudioEntry) lead;
		AudioEntry[] e = getAudioEntries();
		return e.length > 0 ? e[0] : null;
	}

	/** Seconds the sound plays; 0 without one. */
	public float getDuration() {
		AudioEntry e = getAudioEntry();
		return e == null ? 0 : (float) e.getDuration();
	}

	/** Seconds of sound in the file; 0 without one. */
	public double getNaturalDuration() {
		AudioEntry e = getAudioEntry();
		return e == null ? 0 : e.getNaturalDuration();
	}

	public boolean isLooping() {
		AudioEntry e = getAudioEntry();
		return e != null && e.isLooping();
	}

	public boolean setDuration(final float seconds) {
		if (getAudioEntry() == null)
			return false;
		try {
			return perform(new EntryAction(frame.getDocumentEditor(), getAudioEntry(), new String[] { AudioEntry.DURATION_KEY }) {
			private static final long serialVersionUID = 1L;

			void change(AudioEntry e) {
				e.setDuration(seconds);
			}
		});
		} catch (LockedException ex) {
			return false;
		}
	}

	/**
	 * Loops the sound to fill its duration, or (false) stretches it to the duration.
	 */
	public boolean setLooping(final boolean b) {
		if (getAudioEntry() == null)
			return false;
		try {
			return perform(new EntryAction(frame.getDocumentEditor(), getAudioEntry(), new String[] { AudioEntry.LOOPING_KEY }) {
			private static final long serialVersionUID = 1L;

			void change(AudioEntry e) {
				e.setLooping(b);
			}
		});
		} catch (LockedException ex) {
			return false;
		}
	}

	/**
	 * Removes the sound between two playback times, in seconds, writing the rest to a new WAV file
	 * that the entry then plays. A set duration shrinks by the time removed. Returns false when the
	 * file cannot be read as sampled sound.
	 */
	public boolean cut(double time1, double time2) {
		final AudioEntry e = getAudioEntry();
		if (e == null || e.getFile() == null || time2 <= time1)
			return false;
		final File cutFile;
		try {
			double natural = e.getNaturalDuration();
			double duration = e.getDuration();
			// A stretched sound plays its file at natural/duration speed.
			double scale = (!e.isLooping() && duration > 0 && natural > 0) ? natural / duration : 1;
			cutFile = cutFile(e.getFile(), time1 * scale, time2 * scale);
		} catch (Exception ex) {
			System.err.println("AudioEntryEditor: unable to cut " + e.getFile() + ": " + ex);
			return false;
		}
		final double removed = time2 - time1;
		try {
			return perform(new EntryAction(frame.getDocumentEditor(), e, new String[] { AudioEntry.FILE_KEY, AudioEntry.ORIGINAL_FILE_KEY,
				AudioEntry.NATURAL_DURATION_KEY, AudioEntry.DURATION_KEY }) {
			private static final long serialVersionUID = 1L;

			void change(AudioEntry entry) {
				boolean durationSet = entry.getValue(AudioEntry.DURATION_KEY) != null;
				double duration = entry.getDuration();
				entry.setFile(cutFile);
				if (durationSet)
					entry.setDuration(Math.max(0, duration - removed));
			}
		});
		} catch (LockedException ex) {
			return false;
		}
	}

	/**
	 * A temporary WAV copy of the file without the frames from start to end, in file seconds.
	 */
	static File cutFile(File file, double start, double end) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		try {
			AudioFormat format = in.getFormat();
			int frameSize = format.getFrameSize();
			if (frameSize <= 0)
				throw new IOException("Not sampled sound: " + format);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[frameSize * 4096];
			int k;
			while ((k = in.read(buffer)) > 0)
				bytes.write(buffer, 0, k);
			byte[] all = bytes.toByteArray();
			long frames = all.length / frameSize;
			long f1 = Math.max(0, Math.min(frames, Math.round(start * format.getFrameRate())));
			long f2 = Math.max(f1, Math.min(frames, Math.round(end * format.getFrameRate())));
			byte[] rest = new byte[(int) ((frames - (f2 - f1)) * frameSize)];
			System.arraycopy(all, 0, rest, 0, (int) (f1 * frameSize));
			System.arraycopy(all, (int) (f2 * frameSize), rest, (int) (f1 * frameSize), (int) ((frames - f2) * frameSize));
			File out = File.createTempFile("cut", ".wav");
			out.deleteOnExit();
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(rest), format, rest.length / frameSize), AudioFileFormat.Type.WAVE, out);
			return out;
		} finally {
			in.close();
		}
	}

	boolean perform(Action action) {
		// The selection stays the same, so nothing else tells the panel that the entry changed.
		action.addActionHook(new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updatePanel();
					}
				});
			}
		});
		action.getDocumentEditor().getActionManager().perform(action);
		return true;
	}

	/**
	 * Changes one entry. The first run records the entry's values under the keys before and after
	 * the change; undo and redo put those values back.
	 */
	abstract static class EntryAction extends Action {
		private static final long serialVersionUID = 1L;
		final String[] keys;
		Object[] before, after;

		EntryAction(DocumentEditor docEditor, AudioEntry e, String[] keys) throws LockedException {
			super(docEditor, new DocumentNode[] { e });
			this.keys = keys;
		}

		abstract void change(AudioEntry e) throws Exception;

		protected boolean concatenateAfter(Action earlierAction) {
			return false;
		}

		Object[] read(AudioEntry e) {
			Object[] v = new Object[keys.length];
			for (int i = 0; i < keys.length; i++)
				v[i] = e.getValue(keys[i]);
			return v;
		}

		void write(AudioEntry e, Object[] v) {
			for (int i = 0; i < keys.length; i++)
				e.setValue(keys[i], v[i]);
		}

		protected void doWork() throws Exception {
			AudioEntry e = (AudioEntry) getChangedObjects()[0];
			if (after == null) {
				before = read(e);
				change(e);
				after = read(e);
			} else {
				write(e, after);
			}
		}

		protected void undoWork() throws Exception {
			write((AudioEntry) getChangedObjects()[0], before);
		}
	}
}
