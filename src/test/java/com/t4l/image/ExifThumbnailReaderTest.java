/*
 * Tests ExifThumbnailReader on JPEG files built on the fly. jpeg renders a solid-colour picture
 * through ImageIO, and jpegWithThumbnail splices an APP1 EXIF block carrying a second, smaller
 * JPEG right after the start-of-image marker. One test expects the red 16 by 12 thumbnail back,
 * both as an image and as a file. The other expects null from both calls for a plain JPEG.
 */
package com.t4l.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class ExifThumbnailReaderTest extends TestCase {

	static byte[] jpeg(int w, int h, Color c) throws Exception {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bi, "jpg", out);
		return out.toByteArray();
	}

	/** A JPEG whose APP1 block holds an EXIF thumbnail: a big-endian TIFF with an empty IFD0 and an IFD1 naming the thumbnail. */
	static File jpegWithThumbnail(byte[] main, byte[] thumb) throws Exception {
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		DataOutputStream t = new DataOutputStream(tiff);
		t.writeBytes("MM");
		t.writeShort(42);
		t.writeInt(8);
		t.writeShort(0); // IFD0: no entries
		t.writeInt(14); // IFD1 follows
		t.writeShort(2);
		// The thumbnail offset counts from the TIFF header. There are 8 header bytes, then IFD0's
		// count (2) and next pointer (4), ending at 14. IFD1 then has its count (2), two 12-byte
		// entries (24) and its next pointer (4), giving 44.
		t.writeShort(0x0201); t.writeShort(4); t.writeInt(1); t.writeInt(14 + 2 + 24 + 4);
		t.writeShort(0x0202); t.writeShort(4); t.writeInt(1); t.writeInt(thumb.length);
		// A next-IFD pointer of 0 ends the chain, and the thumbnail bytes follow directly at
		// offset 44.
		t.writeInt(0);
		t.write(thumb);
		byte[] exif = tiff.toByteArray();

		File f = File.createTempFile("exif", ".jpg");
		f.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		// The first two bytes of the main JPEG are its start-of-image marker. The APP1 segment
		// goes right after them, and the rest of the main file follows unchanged.
		out.write(main, 0, 2);
		out.writeShort(0xFFE1);
		// The segment length counts its own 2 bytes, the identifier "Exif" with two zero bytes,
		// and the TIFF block.
		out.writeShort(2 + 6 + exif.length);
		out.writeBytes("Exif");
		out.writeShort(0);
		out.write(exif);
		out.write(main, 2, main.length - 2);
		out.close();
		return f;
	}

	public void testThumbnailIsRead() throws Exception {
		File f = jpegWithThumbnail(jpeg(64, 48, Color.blue), jpeg(16, 12, Color.red));
		BufferedImage thumb = ExifThumbnailReader.getThumbnail(f);
		assertEquals(16, thumb.getWidth());
		assertEquals(12, thumb.getHeight());
		// Because JPEG is lossy, the test only requires a high red channel at the thumbnail's
		// centre.
		assertTrue(((thumb.getRGB(8, 6) >> 16) & 0xff) > 200);

		File thumbFile = ExifThumbnailReader.getThumbnailFile(f);
		assertEquals(16, ImageIO.read(thumbFile).getWidth());
		// The full picture is still readable around the inserted block.
		assertEquals(64, ImageIO.read(f).getWidth());
	}

	public void testNoThumbnail() throws Exception {
		File f = File.createTempFile("plain", ".jpg");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(jpeg(8, 8, Color.green));
		out.close();
		assertNull(ExifThumbnailReader.getThumbnail(f));
		assertNull(ExifThumbnailReader.getThumbnailFile(f));
	}
}
