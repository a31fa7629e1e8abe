package com.t4l.wb.share;

import com.t4l.Application;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.JavaFileChooser;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.themes.ThemeReader;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * The share program's photo-gallery job in its window (under Xvfb here).
 */
public class WBShareFrameTest extends TestCase {

	/**
	 * A gallery theme of the media folder makes a home page and a page per photo; the frame takes
	 * the site, its Save command writes the share file, and a second frame opens (a copy of) that
	 * file as given on the command line.
	 */
	public void testGallerySiteSavedAndOpened() throws Exception {
		Class.forName(WBShare.class.getName());
		PreferenceManager.initialize("WebBlender Share Prefs.pref", "sysclock.cfg");
		ImageUtilities.initialize(true);
		URL theme = new File("media/Themes/Photo Galleries/Gallery.wbx").toURI().toURL();
		File[] photos = new File("media/Photos").listFiles();
		final VisualCanvasGroup g = new ThemeReader(theme, photos).getGroup(null);
		assertEquals(photos.length + 1, g.getCanvasCount());

		final File wbl = File.createTempFile("gallery", ".wbl");
		wbl.deleteOnExit();
		final WBShareFrame[] f = new WBShareFrame[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0] = new WBShareFrame(null);
				f[1] = new WBShareFrame(null);
			}
		});
		f[0].loadNewDocument(g, wbl);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0].getDocumentEditor().getActionManager().setForcedDirty(true);
				f[0].updateMenus();
			}
		});

		// File > Save (the item with the Save shortcut) through the frame's command listener
		JMenu file = f[0].getJMenuBar().getMenu(0);
		KeyStroke save = KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		final JMenuItem[] item = new JMenuItem[1];
		Component[] c = file.getMenuComponents();
		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof JMenuItem && save.equals(((JMenuItem) c[i]).getAccelerator()))
				item[0] = (JMenuItem) c[i];
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				item[0].doClick();
			}
		});
		long end = System.currentTimeMillis() + 20000;
		while (f[0].getDocumentEditor().isDirty() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(f[0].getDocumentEditor().isDirty());
		assertTrue(wbl.length() > 0);

		// the Open dialog's preview of the open file leaves the frame's lock on it (read in /proc/locks)
		new JFileChooserImagePreview(new JavaFileChooser()).setFile(wbl);
		Thread.sleep(2000);
		String lock = " " + ProcessHandle.current().pid() + " [0-9a-f]+:[0-9a-f]+:" + Files.getAttribute(wbl.toPath(), "unix:ino") + " ";
		assertTrue(Pattern.compile(lock).matcher(new String(Files.readAllBytes(new File("/proc/locks").toPath()))).find());

		// a copy, because a file open in the first frame is only raised there
		final File copy = new File(wbl.getPath().replaceAll("\\.wbl$", " copy.wbl"));
		copy.deleteOnExit();
		Files.copy(wbl.toPath(), copy.toPath());
		f[1].launchArguments(new String[] { copy.getPath() });
		while (f[1].getGroup().getCanvasCount() == 1 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(photos.length + 1, f[1].getGroup().getCanvasCount());
		assertEquals(copy, ((FileDocumentEditor) f[1].getDocumentEditor()).getSavedFile());
	}

	/**
	 * File > New with a saved site open: the new themed site has no file, so the title names it
	 * as a new site instead of keeping the saved file's name.
	 */
	public void testNewSiteAfterSavedOneIsTitledByItsOwnName() throws Exception {
		Class.forName(WBShare.class.getName());
		PreferenceManager.initialize("WebBlender Share Prefs.pref", "sysclock.cfg");
		ImageUtilities.initialize(true);
		final URL theme = new File("media/Themes/Photo Galleries/Gallery.wbx").toURI().toURL();
		File wbl = File.createTempFile("gallery", ".wbl");
		wbl.deleteOnExit();
		final WBShareFrame[] f = new WBShareFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// the theme chooser's answer: the Gallery theme with no photos
				f[0] = new WBShareFrame(null) {
					public VisualCanvasGroup createThemedGroup() throws Exception {
						return new ThemeReader(theme, new File[0]).getGroup(null);
					}
				};
			}
		});
		f[0].loadNewDocument(new ThemeReader(theme, new File[0]).getGroup(null), wbl);
		f[0].chooseTheme();
		assertEquals(Application.getApplicationName() + " - " + f[0].getDocumentEditor().getName(), f[0].getTitle());
	}
}
