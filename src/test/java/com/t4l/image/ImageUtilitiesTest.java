package com.t4l.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.t4l.prefs.PreferenceManager;

import junit.framework.TestCase;

public class ImageUtilitiesTest extends TestCase {

	/** The Open dialog's preview of a saved site leaves no descriptor of it open: closing a leaked one later drops the editor's lock. */
	public void testPreviewClosesTheFile() throws Exception {
		PreferenceManager.initialize("Blue Armadillo.pref", null);
		ImageUtilities.initialize(false);
		File file = File.createTempFile("site", ".wbl");
		file.deleteOnExit();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		zos.putNextEntry(new ZipEntry("preview.png"));
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", zos);
		zos.close();

		assertEquals(4, ImageUtilities.getPreviewImage(file).getWidth());
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; i < fds.length; i++) {
			// the listing's own descriptor is gone by the time it is read
			if (fds[i].exists())
				assertFalse(file.getCanonicalFile().equals(fds[i].getCanonicalFile()));
		}
	}
}
