/*
 * Checks ClipboardManager.decodeTransferable, which takes an ordered list of wanted type names and
 * returns the data of the first one the transferable holds, or null when none matches. It also
 * round-trips two objects through JavaClipboardToolkit. Finally, it reads a TIFF stream from
 * ImageTransferable after swapping in a Mac TIFF flavour, putting that static state back
 * afterwards.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class ClipboardManagerTest extends TestCase {

	public void testDecodesTheFirstWantedTypeHeld() throws Exception {
		Vector nodes = new Vector();
		nodes.add("node");
		JavaObjectTransferable javaObject = new JavaObjectTransferable(nodes);
		assertSame(nodes, ClipboardManager.decodeTransferable(javaObject, new String[] { "java object", "plain text" }));
		// "all" accepts whatever type is held, while "plain text" alone is not offered by a
		// Java-object transferable, so that lookup gives null.
		assertSame(nodes, ClipboardManager.decodeTransferable(javaObject, new String[] { "all" }));
		assertNull(ClipboardManager.decodeTransferable(javaObject, new String[] { "plain text" }));

		StringSelection text = new StringSelection("ABCD-1234");
		assertEquals("ABCD-1234", ClipboardManager.decodeTransferable(text, new String[] { "java object", "plain text" }));
		// A null list still decodes the string.
		assertEquals("ABCD-1234", ClipboardManager.decodeTransferable(text, null));
		assertNull(ClipboardManager.decodeTransferable(text, new String[] { "files" }));

		File file = File.createTempFile("clip", ".txt");
		// The "files" type decodes to a List whose first entry is the file.
		Object files = ClipboardManager.decodeTransferable(new FileTransferable(file, "text/plain", true), new String[] { "files" });
		assertEquals(file, ((List) files).get(0));
		file.delete();
	}

	public void testJavaObjectsDragAsOneVector() throws Exception {
		// The two encoded objects come back as one list of two, in order.
		Object decoded = ClipboardManager.decodeTransferable(new JavaClipboardToolkit().encodeTransferable(new Object[] { "a", "b" }),
				new String[] { "java object" });
		assertEquals(2, ((List) decoded).size());
		assertEquals("b", ((List) decoded).get(1));
	}

	public void testImageIsGivenInTheOldMacTiffFlavor() throws Exception {
		// as ClipboardManager.getMacFlavor("TIFF") registers it on a Mac
		DataFlavor tiff = new DataFlavor("image/x-mac-tiff; class=java.io.InputStream", "TIFF");
		// macTypes and oldMacTiffFlavor are static, so they are changed here and restored in
		// finally to keep other tests unaffected.
		ImageTransferableToolkit.macTypes.put("image/x-mac-tiff", "TIFF");
		DataFlavor old = ImageTransferable.oldMacTiffFlavor;
		ImageTransferable.oldMacTiffFlavor = tiff;
		try {
			BufferedImage image = new BufferedImage(36, 24, BufferedImage.TYPE_INT_ARGB);
			// One opaque pixel checks that exact colours survive the write to TIFF and the read
			// back through ImageIO.
			image.setRGB(5, 7, 0xff3366cc);
			InputStream in = (InputStream) new ImageTransferable(image).getTransferData(tiff);
			BufferedImage read = ImageIO.read(in);
			assertNotNull(read);
			assertEquals(36, read.getWidth());
			assertEquals(0xff3366cc, read.getRGB(5, 7));
		} finally {
			ImageTransferable.oldMacTiffFlavor = old;
			ImageTransferableToolkit.macTypes.remove("image/x-mac-tiff");
		}
	}
}
