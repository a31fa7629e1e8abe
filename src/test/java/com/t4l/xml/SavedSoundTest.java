package com.t4l.xml;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import junit.framework.TestCase;

public class SavedSoundTest extends TestCase {

	/** A silent mono WAV of the given length. */
	public static File wav(double seconds) throws Exception {
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		byte[] b = new byte[(int) (seconds * 8000) * 2];
		File f = File.createTempFile("sound", ".wav");
		f.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, b.length / 2), AudioFileFormat.Type.WAVE, f);
		return f;
	}

	/**
	 * A page's sound, which is no child of the page, is saved with the site, file and all, and
	 * reads back as a sound when the file it came from is gone.
	 */
	public void testPageSoundReadBackFromSavedSite() throws Exception {
		File sound = wav(1.5);
		VisualCanvasGroup site = new VisualCanvasGroup(false);
		VisualCanvas page = new VisualCanvas(Color.white, 200, 100);
		site.add(page);
		page.setValue(AudioUtilities.KEY_AUDIO, new AudioEntry(0, sound, "tone.wav"));

		File file = File.createTempFile("site", ".wbl");
		file.deleteOnExit();
		new XMLZipWriter(file, new XMLDocumentWrapper(site, "site", null)).run();
		sound.delete();
		XMLZipReader reader = new XMLZipReader(file, null, null, true, null);
		reader.read();
		VisualCanvasGroup read = new VisualCanvasGroup(reader.getMainTag().getTag("document"), reader.resourceMap, null, false, null, null);

		AudioEntry e = read.getCanvas(0).getAudioEntry();
		assertEquals("tone.wav", e.getName());
		assertTrue(e.getFile().exists());
		assertEquals(1.5, AudioUtilities.getNaturalDuration(e), 0.01);
	}
}
