package com.t4l.error;

import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.io.UnsupportedFileException;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * An error the program only prints reaches ErrorManager.catchError, which shows it.
 */
public class ErrorFilterTest extends TestCase {

	/**
	 * A damaged .fra opened through the window's own open path: the thread that opens it dies of
	 * an UnsupportedFileException, which Java prints, and that reaches catchError once.
	 */
	public void testDamagedFileReachesCatchError() throws Exception {
		Class.forName(Frames.class.getName());
		PreferenceManager.initialize("Frames Prefs.pref", "sysclock.cfg");
		final FRWindow[] window = new FRWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window[0] = new FRWindow();
				window[0].setVisible(true);
			}
		});
		File file = File.createTempFile("damaged", ".fra");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write("this is not an animation");
		w.close();
		final Vector caught = new Vector();
		ErrorHandler handler = new ErrorHandler() {
			public boolean handleThrowable(Throwable t) {
				if (!(t instanceof UnsupportedFileException))
					return false;
				caught.add(t);
				return true;
			}
		};
		ErrorManager.addErrorHandler(handler);
		try {
			window[0].open(file);
			long end = System.currentTimeMillis() + 20000;
			while (caught.size() == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			Thread.sleep(500);
			assertEquals(1, caught.size());
			assertTrue(((Throwable) caught.get(0)).getMessage().indexOf(file.getName()) != -1);
		} finally {
			ErrorManager.removeErrorHandler(handler);
		}
	}
}
