/*
 * Creates a temporary folder holding a solid red PNG named FileLabel.INDEX_ICON. It asks a
 * FileLabel for that folder to make its preview and checks that the preview's centre pixel is red.
 * The preference and image utilities are initialized first.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;

import junit.framework.TestCase;

public class FileLabelTest extends TestCase {

	/**
	 * A folder with its own index icon is previewed with that icon.
	 */
	public void testFolderPreviewShowsIndexIcon() throws Exception {
		PreferenceManager.initialize("FileLabelTest.pref", null);
		ImageUtilities.initialize(false);
		File dir = File.createTempFile("folder", "");
		// createTempFile makes a file, so deleting it and making a directory with the same name
		// gives a unique empty folder.
		dir.delete();
		dir.mkdir();
		File icon = new File(dir, FileLabel.INDEX_ICON);
		BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		ImageIO.write(red, "png", icon);
		try {
			BufferedImage preview = new FileLabel(dir).makePreview();
			assertEquals(Color.red.getRGB(), preview.getRGB(preview.getWidth() / 2, preview.getHeight() / 2));
		} finally {
			// The icon goes first because File.delete removes only empty directories.
			icon.delete();
			dir.delete();
		}
	}
}
