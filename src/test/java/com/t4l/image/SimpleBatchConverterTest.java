/*
 * Drives SimpleBatchConverter through its panels. The source folder gets a JPEG, a PNG, a text
 * file and a folder named like a JPEG. Converting to BMP with size limiting off must yield only
 * the two images, renamed with .bmp. A second conversion of one file onto an existing name must
 * produce a numbered name.
 */
package com.t4l.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import com.t4l.prefs.PreferenceManager;

import junit.framework.TestCase;

public class SimpleBatchConverterTest extends TestCase {

	/**
	 * Turns a unique temporary file name into an empty folder.
	 */
	private static File newFolder(String name) throws Exception {
		File f = File.createTempFile(name, "");
		f.delete();
		f.mkdir();
		return f;
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1. The media paths used with it are relative
	 * to the working directory.
	 */
	private static void copy(File src, File dest) throws Exception {
		FileInputStream in = new FileInputStream(src);
		FileOutputStream out = new FileOutputStream(dest);
		byte[] b = new byte[4096];
		for (int n = in.read(b); n != -1; n = in.read(b))
			out.write(b, 0, n);
		in.close();
		out.close();
	}

	/** Every image of the source folder is written as the chosen type; other files are skipped. */
	public void testConvertFolder() throws Exception {
		PreferenceManager.initialize("Blue Armadillo.pref", null);
		ImageUtilities.initialize(false);
		File source = newFolder("source");
		File dest = newFolder("dest");
		copy(new File("media/Photos/Landscape.jpg"), new File(source, "Landscape.jpg"));
		copy(new File("media/Clip Art/Star.png"), new File(source, "Star.png"));
		copy(new File("media/Themes/index.properties"), new File(source, "notes.txt"));
		// A directory with an image suffix checks that the scan skips entries that are not files.
		new File(source, "folder.jpg").mkdir();

		SimpleBatchConverter sbc = new SimpleBatchConverter();
		sbc.sourcePanel.setFolder(source);
		sbc.destPanel.setFolder(dest);
		assertTrue(sbc.convertButton.isEnabled());
		sbc.optionsPanel.typeBox.setSelectedItem("BMP");
		sbc.optionsPanel.limitSizeBox.setSelected(false);
		sbc.convert();

		String[] names = dest.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList(new String[] { "Landscape.bmp", "Star.bmp" }), Arrays.asList(names));
		// With size limiting off, the converted picture keeps the source's width.
		assertEquals(ImageIO.read(new File(source, "Landscape.jpg")).getWidth(),
				ImageIO.read(new File(dest, "Landscape.bmp")).getWidth());

		// A clash with a file written after the scan gets a numbered name.
		sbc.convert(new File(source, "Star.png"), new File(dest, "Star.bmp"), false);
		assertTrue(new File(dest, "Star 2.bmp").exists());
	}
}
