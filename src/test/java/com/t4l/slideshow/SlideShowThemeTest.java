/*
 * Copies the Plain theme from the media folder to a temporary file and loads the copy as a
 * SlideShowTheme. It then saves every landscape and portrait view into its document, writes the
 * master group back over the copy with XMLZipWriter, and loads the result again. Only the copy is
 * ever written.
 */
package com.t4l.slideshow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import com.t4l.prefs.PreferenceManager;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import junit.framework.TestCase;

public class SlideShowThemeTest extends TestCase {

	/**
	 * The converter's steps: load a theme with its eight views, store the views in the master
	 * group and write the theme back; the written theme loads again with the stored views.
	 */
	public void testLoadAndConvert() throws Exception {
		PreferenceManager.initialize("SlideShowThemeConverter.prefs", null);
		File themeFile = File.createTempFile("theme", ".wbx");
		themeFile.deleteOnExit();
		// Working on a copy leaves media/Themes/Plain.wbx unchanged; the path is resolved against
		// the folder the tests run in.
		FileInputStream in = new FileInputStream(new File("media/Themes/Plain.wbx"));
		FileOutputStream out = new FileOutputStream(themeFile);
		byte[] b = new byte[4096];
		for (int n = in.read(b); n != -1; n = in.read(b))
			out.write(b, 0, n);
		in.close();
		out.close();
		// The length before conversion: the rewritten theme must come out larger once the views
		// are stored in it.
		long length = themeFile.length();

		SlideShowTheme theme = new SlideShowTheme(themeFile, false);
		assertTrue(theme.getWidth() > 0 && theme.getHeight() > 0);
		// Each of the page types must have both orientations loaded before its views are saved.
		for (int j = 0; j < SlideShowTheme.NUMBER_OF_PAGE_TYPES; j++) {
			assertNotNull(theme.landscapeViews[j]);
			assertNotNull(theme.portraitViews[j]);
			theme.landscapeViews[j].saveToDocument();
			theme.portraitViews[j].saveToDocument();
		}
		new XMLZipWriter(themeFile, new XMLDocumentWrapper(theme.themeReader.getMasterGroup(),
				themeFile.getName(), themeFile.getPath()), false).run();
		assertTrue(themeFile.length() > length);

		SlideShowTheme converted = new SlideShowTheme(themeFile, false);
		assertEquals(theme.getWidth(), converted.getWidth());
		// After reloading, the LAST_PAGE_BUTTONS landscape view must find its stored data in the
		// document.
		assertTrue(converted.landscapeViews[SlideShowTheme.LAST_PAGE_BUTTONS].loadFromDocument());
	}
}
