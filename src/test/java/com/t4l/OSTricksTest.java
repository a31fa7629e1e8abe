/*
 * Tests OSTricks: the open command chosen by each pair of flags, the number getOS gives a system
 * name and version, and that opening a missing or null file returns false.
 */
package com.t4l;

import junit.framework.TestCase;

public class OSTricksTest extends TestCase {

	public void testOpenCommandPerSystem() {
		assertEquals("open", OSTricks.getOpenCommand(true, false, "x")[0]);
		assertEquals("rundll32", OSTricks.getOpenCommand(false, true, "x")[0]);
		assertEquals("x", OSTricks.getOpenCommand(false, true, "x")[2]);
		assertEquals("xdg-open", OSTricks.getOpenCommand(false, false, "x")[0]);
	}

	/**
	 * Mac OS X 10.15.7 and 14.2 both map to OS_MAC_NEWEST, Windows 10 shares Vista's 11, and an
	 * unknown system such as SunOS gives -1.
	 */
	public void testOSCodes() {
		assertEquals(3, OSTricks.getOS("Mac OS X", "10.3.9"));
		assertEquals(4, OSTricks.getOS("Mac OS X", "10.4.11"));
		assertEquals(OSTricks.OS_MAC_NEWEST, OSTricks.getOS("Mac OS X", "10.15.7"));
		assertEquals(OSTricks.OS_MAC_NEWEST, OSTricks.getOS("Mac OS X", "14.2"));
		assertEquals(9, OSTricks.getOS("Windows 2000", "5.0"));
		assertEquals(10, OSTricks.getOS("Windows XP", "5.1"));
		assertEquals(11, OSTricks.getOS("Windows Vista", "6.0"));
		assertEquals(11, OSTricks.getOS("Windows 10", "10.0"));
		assertEquals(OSTricks.OS_LINUX, OSTricks.getOS("Linux", "6.1.0"));
		assertEquals(-1, OSTricks.getOS("SunOS", "5.10"));
	}

	public void testOpenMissingFileFails() {
		assertFalse(OSTricks.openFile(new java.io.File("/nonexistent/t4l/none.txt")));
		assertFalse(OSTricks.openFile(null));
	}
}
