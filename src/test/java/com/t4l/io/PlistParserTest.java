/*
 * Parses one plist text with two parsers and checks the value types they produce. Entities in
 * strings are decoded, integers become Long, reals Double, true Boolean, arrays ArrayList and
 * dicts Maps. The iTunes parser leaves the data value empty, while the iPhoto parser keeps its
 * bytes and builds Hashtables.
 */
package com.t4l.io;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import junit.framework.TestCase;

public class PlistParserTest extends TestCase {
	/**
	 * The data element is split over two lines, so a parser that keeps it must join them; the
	 * iPhoto test expects four bytes.
	 */
	static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\"><dict>\n"
			+ "  <key>Application Version</key><string>7.0 &amp; more</string>\n"
			+ "  <key>Tracks</key><dict><key>12</key><dict><key>Track ID</key><integer>12</integer><key>Rating</key><real>0.5</real></dict></dict>\n"
			+ "  <key>Playlists</key><array><dict><key>Master</key><true/><key>Smart Info</key><data>AAEC\nAw==</data></dict></array>\n"
			+ "</dict></plist>";

	public void testITunes() throws Exception {
		// The iTunes parser reads through its own ITunesXMLParser over the UTF-8 bytes. The iPhoto
		// test below instead hands the text to com.t4l.xml.XMLParser.
		Map plist = new ITunesPlistParser().plistFromData(new ITunesXMLParser(new ByteArrayInputStream(PLIST.getBytes("UTF-8"))));
		assertEquals("7.0 & more", plist.get("Application Version"));
		Map track = (Map) ((Map) plist.get("Tracks")).get("12");
		assertEquals(new Long(12), track.get("Track ID"));
		assertEquals(new Double(0.5), track.get("Rating"));
		Map list = (Map) ((ArrayList) plist.get("Playlists")).get(0);
		assertEquals(Boolean.TRUE, list.get("Master"));
		// the smart playlist rules are not read, but their key is kept
		assertEquals(0, ((byte[]) list.get("Smart Info")).length);
	}

	public void testIPhotoKeepsDataAndUsesHashtables() throws Exception {
		Map plist = new IPhotoPlistParser().plistFromData(new com.t4l.xml.XMLParser(PLIST));
		assertTrue(plist.get("Tracks") instanceof Hashtable);
		Map list = (Map) ((ArrayList) plist.get("Playlists")).get(0);
		assertEquals(4, ((byte[]) list.get("Smart Info")).length);
	}
}
