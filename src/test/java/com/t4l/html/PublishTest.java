/*
 * Publishes three test pages to a folder and to a zip, then checks the page files, named after the
 * stripped and lowercased titles, and the media files the pages point to. The first two pages
 * carry the same three picture bytes and the third carries two other bytes, so file lengths show
 * which picture went where. A separate test checks the name given to a second resource with a
 * four-letter suffix.
 */
package com.t4l.html;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import junit.framework.TestCase;

public class PublishTest extends TestCase {

	static HTMLExporter[] pages() {
		// the second page shares the first one's picture, the third has its own
		return new HTMLExporter[] { new TestPage("Home", new byte[] { 1, 2, 3 }), new TestPage("About Us", new byte[] { 1, 2, 3 }),
				new TestPage("Contact", new byte[] { 4, 5 }) };
	}

	public void testPublishToFolder() throws Exception {
		File dir = Files.createTempDirectory("site").toFile();
		File root = new File(dir, "site");
		FileHTMLWriter writer = new FileHTMLWriter(null, root);
		assertTrue(writer.write(pages(), null));

		String index = new String(Files.readAllBytes(new File(root, "home.html").toPath()));
		assertTrue(index.indexOf("<title>Home</title>") != -1);
		assertTrue(index.indexOf("<p>Home</p><img src=\"media/picture.png\">") != -1);
		assertTrue(new File(root, "about_us.html").exists());
		// identical pictures are stored once
		assertEquals(3, new File(root, "media/picture.png").length());
		assertEquals(2, new File(root, "media/picture2.png").length());
		assertFalse(new File(root, "media/picture3.png").exists());
		// The index URL points at the first page's file.
		assertEquals(new File(root, "home.html").toURI().toURL(), writer.getIndexURL());
	}

	public void testSecondPictureKeepsAFourLetterSuffix() {
		HTMLResourceManager rm = new HTMLResourceManager();
		rm.addUniqueResource("photo.jpeg", null);
		// The counter goes before the suffix, and all four letters of jpeg are kept.
		assertEquals("media/photo2.jpeg", rm.addUniqueResource("photo.jpeg", null));
	}

	public void testPublishToZip() throws Exception {
		File zip = File.createTempFile("site", ".zip");
		ZIPHTMLWriter writer = new ZIPHTMLWriter(null, zip);
		assertTrue(writer.write(pages(), null));

		ZipFile zf = new ZipFile(zip);
		Set names = new HashSet();
		for (java.util.Enumeration e = zf.entries(); e.hasMoreElements();) {
			names.add(((ZipEntry) e.nextElement()).getName());
		}
		assertTrue(names.contains("home.html"));
		assertTrue(names.contains("about_us.html"));
		assertTrue(names.contains("contact.html"));
		assertTrue(names.contains("media/picture.png"));
		assertTrue(names.contains("media/picture2.png"));
		String page = new String(zf.getInputStream(zf.getEntry("contact.html")).readAllBytes());
		// The contact page links its own picture, picture2.png.
		assertTrue(page.indexOf("src=\"media/picture2.png\"") != -1);
		zf.close();
		zip.delete();
	}
}
