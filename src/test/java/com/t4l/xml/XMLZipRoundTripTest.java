package com.t4l.xml;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import junit.framework.TestCase;

public class XMLZipRoundTripTest extends TestCase {

	private static String print(XMLTag tag) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		XMLUtils.println(ps, tag, "");
		return out.toString("UTF-8");
	}

	/** A tree of tags saved with XMLZipWriter reads back into the same tree. */
	public void testSaveAndOpen() throws Exception {
		XMLTag root = new XMLTag("chapter");
		root.add(new XMLTag("type", "chapter"));
		root.add(new XMLTag("key", "name"));
		root.add(new XMLTag("string", " a < b & \"c\" \u00e9\u2028\u0001 "));
		XMLTag child = new XMLTag("child");
		child.add(new XMLTag("type", "text"));
		child.add(new XMLTag("empty"));
		root.add(child);

		File file = File.createTempFile("roundtrip", ".doc");
		file.deleteOnExit();
		XMLZipWriter writer = new XMLZipWriter(file, new XMLDocumentWrapper(root, file.getName(), file.getPath()));
		writer.run();

		FileInputStream in = new FileInputStream(file);
		assertTrue("a document must not start like a bare ZIP", in.read() != 'P');
		in.close();

		XMLZipReader reader = new XMLZipReader(file, null, new String[] { "preview.png" }, true, null);
		reader.read();
		XMLTag document = reader.getMainTag().getTag("document");
		assertEquals(print(root), print(document.getTag("chapter")));
		assertEquals(" a < b & \"c\" \u00e9\u2028\u0001 ", document.getTag("chapter").getTag(2).getValue());
	}

	/** Values and their resources come back equal; previews are the first entries. */
	public void testValuesAndResources() throws Exception {
		final Hashtable table = new Hashtable();
		table.put("color", new Color(10, 20, 30, 40));
		table.put("bounds", new Rectangle2D.Double(1.5, 2, 3, 4));
		Vector v = new Vector();
		v.add(new Long(7));
		v.add("x");
		table.put("list", v);
		final java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		image.setRGB(1, 1, 0xff00ff00);

		XMLSerializable root = new XMLSerializable() {
			public void outputXML(PrintStream out, String offset, com.t4l.io.ResourceManager rm) {
				out.println(offset + "<key>values</key>");
				out.println(offset + XMLUtils.encode(table, rm));
				out.println(offset + "<key>image</key>");
				out.println(offset + XMLUtils.encode(image, rm));
				rm.addUniqueResource("preview.png", new com.t4l.io.ResourceWriter() {
					public void outputResource(java.io.OutputStream o) throws java.io.IOException {
						javax.imageio.ImageIO.write(image, "png", o);
					}

					public boolean isComparable() {
						return true;
					}
				});
			}
		};
		File file = File.createTempFile("values", ".doc");
		file.deleteOnExit();
		new XMLZipWriter(file, new XMLDocumentWrapper(root, "values", file.getPath()), false).run();

		ZipInputStream zip = new ZipInputStream(new XMLZipInputStream(new FileInputStream(file)));
		assertEquals("preview.png", zip.getNextEntry().getName());
		zip.close();

		XMLZipReader reader = new XMLZipReader(file.toURI().toURL(), file.length(), null, new String[] { "preview.png" }, null);
		reader.read();
		assertNull(reader.resourceMap.get("preview.png"));
		XMLTag document = reader.getMainTag().getTag("document");
		int i = 0;
		while (!"values".equals(document.getTag(i).getValue()))
			i++;
		assertEquals(table, XMLUtils.decode(document.getTag(i + 1), reader.resourceMap));
		java.awt.image.BufferedImage read = (java.awt.image.BufferedImage) XMLUtils.decode(document.getTag(i + 3), reader.resourceMap);
		assertEquals(0xff00ff00, read.getRGB(1, 1));
	}

	/** A filter is stored serialized and reads back; a serialized class outside the program's own is refused. */
	public void testSerializedValues() throws Exception {
		com.t4l.raster.filters.Chromakey key = new com.t4l.raster.filters.Chromakey();
		key.setChromaKeyColor(new Color(1, 2, 3));
		String xml = XMLUtils.encode(key, null);
		assertTrue(xml, xml.startsWith("<serialized>"));
		assertEquals(key, XMLUtils.decode("serialized", xml.substring(12, xml.length() - 13), null));
		xml = XMLUtils.encode(new javax.swing.text.SimpleAttributeSet(), null);
		try {
			XMLUtils.decode("serialized", xml.substring(12, xml.length() - 13), null);
			fail("a javax.swing value was read");
		} catch (IllegalArgumentException e) {
		}
	}
}
