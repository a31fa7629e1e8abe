package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import junit.framework.TestCase;

public class MiscIOTest extends TestCase {

	/** An empty value is kept as "" and the next pair is still read. */
	public void testReadTableWithEmptyValue() {
		Hashtable table = MiscIO.readTable("name= scale=2 length=3");
		assertEquals("", table.get("name"));
		assertEquals("2", table.get("scale"));
		assertEquals("3", table.get("length"));
	}

	/** A download whose URL ends in a name without a suffix is named after that name. */
	public void testDownloadOfNameWithoutSuffix() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "miscio" + System.nanoTime());
		dir.mkdirs();
		File src = new File(dir, "notes");
		FileOutputStream out = new FileOutputStream(src);
		out.write("hello".getBytes());
		out.close();
		File dst = MiscIO.downloadURL(src.toURI().toURL(), null, null);
		assertTrue(dst.getName(), dst.getName().startsWith("notes"));
		assertEquals(5, dst.length());
		src.delete();
		dir.delete();
	}
}
