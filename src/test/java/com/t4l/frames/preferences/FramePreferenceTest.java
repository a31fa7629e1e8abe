/*
 * setUp swaps an empty in-memory roaming store into PreferenceManager and tearDown restores the
 * old one, so the test starts from defaults. A FramePreference panel is loaded, edited through its
 * spinners and colour well, saved, and checked against the stored keys. A second panel must then
 * load the same values and start clean.
 */
package com.t4l.frames.preferences;

import com.t4l.prefs.PreferenceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * The new-frame preferences are saved under the keys FRWindow reads and shown again by a new panel.
 */
public class FramePreferenceTest extends TestCase {

	PreferenceManager roaming;

	protected void setUp() {
		roaming = PreferenceManager.roaming;
		PreferenceManager.roaming = new PreferenceManager("roaming", new Properties());
	}

	protected void tearDown() {
		PreferenceManager.roaming = roaming;
	}

	public void testSavesAndReadsBack() throws Exception {
		FramePreference p = new FramePreference();
		p.load();
		// With nothing stored, the panel shows 800 by 600 and is not dirty.
		assertEquals(new Dimension(800, 600), p.getSelectedDimension());
		assertFalse(p.isDirty());

		p.widthSpinner.setValue(new Integer(640));
		p.heightSpinner.setValue(new Integer(480));
		p.durationSpinner.setValue(new Double(1.5));
		p.backgroundWell.setColor(Color.white);
		assertTrue(p.isDirty());
		assertTrue(p.save());

		// The duration of 1.5 is stored as a float under the ticks key.
		assertEquals(new Dimension(640, 480), PreferenceManager.roaming.getDimension("Frames.frameDimension", null));
		assertEquals(1.5f, PreferenceManager.roaming.getFloat("Frames.frameTicks", 0f), 0.0001f);
		assertEquals(Color.white, PreferenceManager.roaming.getColor("Frames.frameBackground", Color.black));

		FramePreference q = new FramePreference();
		q.load();
		assertEquals(new Dimension(640, 480), q.getSelectedDimension());
		assertEquals(1.5f, q.getSelectedTicks(), 0.0001f);
		assertFalse(q.isDirty());
	}
}
