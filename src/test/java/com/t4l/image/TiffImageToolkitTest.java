/*
 * Checks TIFF writing two ways. A round trip through ImageUtilities must keep opaque red and a
 * transparent area. A direct TiffImageToolkit write with size and a per-centimetre resolution must
 * scale the pixel width.
 */
package com.t4l.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

import com.t4l.prefs.PreferenceManager;

import junit.framework.TestCase;

public class TiffImageToolkitTest extends TestCase {

	/** A TIFF written through ImageUtilities reads back with its colours and transparency. */
	public void testWriteAndReadBack() throws Exception {
		PreferenceManager.initialize("Blue Armadillo.pref", null);
		ImageUtilities.initialize(false);
		BufferedImage bi = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
		// Only the left 10 columns are painted red. The right half keeps the zero ARGB value,
		// which is fully transparent, and the alpha check at (15,5) relies on this.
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

	/** A resolution given per centimetre is turned into a larger one per inch: 40 per cm over 1 inch gives 101 pixels. */
	public void testResolutionPerCentimetre() throws Exception {
		HashMap settings = new HashMap();
		settings.put("tiff width", new Float(1));
		settings.put("tiff height", new Float(1));
		settings.put("tiff resolution", new Float(40));
		settings.put("tiff resolution unit", TiffImageToolkit.TIFF_UNIT_CM);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TiffImageToolkit.instance.writeImage(new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB), out, "tif", settings);
		// At 40 per cm, the resolution is 40 × 2.54 = 101.6 per inch. Over 1 inch that gives 101
		// pixels, so the fraction is dropped rather than rounded to 102.
		assertEquals(101, ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getWidth());
	}
}
