package com.t4l.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import com.t4l.prefs.PreferenceManager;

import junit.framework.TestCase;

public class TiffImageToolkitTest extends TestCase {

	/** A TIFF written through ImageUtilities reads back with its colours and transparency. */
	public void testWriteAndReadBack() throws Exception {
		PreferenceManager.initialize("Blue Armadillo.pref", null);
		ImageUtilities.initialize(false);
		BufferedImage bi = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				bi.setRGB(x, y, 0xffff0000);
		File file = File.createTempFile("tiff", ".tif");
		file.deleteOnExit();
		ImageUtilities.writeImage(bi, file, "tif", new HashMap());

		BufferedImage back = ImageUtilities.createBufferedImage(file);
		assertEquals(20, back.getWidth());
		assertEquals(0xffff0000, back.getRGB(5, 5));
		assertEquals(0, back.getRGB(15, 5) >>> 24);
	}
}
