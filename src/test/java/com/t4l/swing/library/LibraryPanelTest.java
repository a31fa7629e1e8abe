/*
 * Creates a Tutorials folder under the media folder. Its index.properties maps the running
 * application's name to a Lessons subfolder. The test then builds a library panel on the event
 * thread and clears its special folders. It checks that getMediaFile for the tutorials key returns
 * null but adds the Lessons folder as a special folder. The finally block deletes what it created.
 */
package com.t4l.swing.library;

import com.t4l.Application;
import com.t4l.SystemConfiguration;
import com.t4l.wb.WebBlender;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.WebBlenderLibraryPanel;

import java.io.File;
import java.io.FileWriter;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * A library panel of a web program window (under Xvfb here).
 */
public class LibraryPanelTest extends TestCase {

	/**
	 * The tutorials key adds the folder that the tutorials index names for the running program.
	 */
	public void testTutorialsFolderFromIndex() throws Exception {
		// Forces the program class to load and initialize before the application name and media
		// folder are read.
		Class.forName(WebBlender.class.getName());
		File t = new File(SystemConfiguration.getT4LMediaFolder(), "Tutorials");
		// The folder must not exist beforehand, because the finally block deletes it.
		assertFalse(t.exists());
		File lessons = new File(t, "Lessons");
		assertTrue(lessons.mkdirs());
		try {
			FileWriter w = new FileWriter(new File(t, "index.properties"));
			w.write(Application.getApplicationName() + ".Directory=Lessons\n");
			w.close();
			final LibraryPanel[] p = new LibraryPanel[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					p[0] = new WebBlenderLibraryPanel(new WebBlenderFrame(null));
				}
			});
			// Cleared so that the first special folder afterwards is the one getMediaFile adds.
			p[0].specialFolders.clear();
			assertNull(p[0].getMediaFile(LibraryPanel.KEY_TUTORIALS));
			assertEquals(lessons, ((FileLibraryObject) p[0].specialFolders.get(0)).getFile());
		} finally {
			new File(t, "index.properties").delete();
			lessons.delete();
			t.delete();
		}
	}
}
