package com.t4l.image.editors;

import com.t4l.image.TiffImageToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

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

	/** With a unit saved under another language, each entry of the resolution list is a resolution. */
	public void testLastResolutionCanBePickedAfterAForeignUnit() {
		PreferenceManager.initialize("Blue Armadillo.pref", null);
		String key = "tiffimagetoolkit." + TiffImageToolkit.TIFF_DIMENSION_UNIT;
		PreferenceManager.roaming.setString(key, "Pulgadas");
		try {
			TiffImageToolkitEditor editor = new TiffImageToolkitEditor();
			editor.resolutions.setSelectedIndex(editor.resolutions.getItemCount() - 1);
			assertEquals(new Float(72), editor.getSettings().get("tiff resolution"));
		} finally {
			PreferenceManager.roaming.setString(key, Strings.getDefaultStrings().getString("ImageToolkitEditor.InchesLabel"));
		}
	}
}
