package com.t4l.image.editors;

import com.t4l.prefs.PreferenceManager;

import junit.framework.TestCase;

public class TiffImageToolkitEditorTest extends TestCase {

	/** A TIFF resolution the user chose is the one a new editor restores. */
	public void testSavedResolutionIsRestored() {
		PreferenceManager.initialize("Blue Armadillo.pref", null);
		TiffImageToolkitEditor editor = new TiffImageToolkitEditor();
		editor.resolutions.setSelectedIndex(2);
		editor.saveSettings();

		assertEquals(new Float(150), new TiffImageToolkitEditor().getSettings().get("tiff resolution"));
	}
}
