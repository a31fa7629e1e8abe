package com.t4l.net;

import java.net.URL;

import junit.framework.TestCase;

public class ExtendedURLTest extends TestCase {

	/**
	 * A file whose name holds an apostrophe keeps its address; only a query (the media server's
	 * category) gets the apostrophe escaped.
	 */
	public void testApostropheInPathKeepsTheFile() throws Exception {
		ExtendedURL eu = new ExtendedURL(new URL("file:/music/Don't Stop.mp3"));
		assertEquals("/music/Don't%20Stop.mp3", eu.getURL().getPath());

		eu = new ExtendedURL("http://localhost/media.php?category=Kid's Themes");
		assertEquals("category=Kid\\'s%20Themes", eu.getURL().getQuery());
	}
}
