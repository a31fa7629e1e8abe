/*
 * Checks that Encrypt round-trips a non-ASCII string and that the encoded text does not contain
 * the plain text.
 */
package com.t4l.awt;

import junit.framework.TestCase;

public class EncryptTest extends TestCase {

	public void testStringRoundTrip() throws Exception {
		String s = "p\u00e4ssw\u00f6rd 123!";
		String encoded = Encrypt.encodeString(s);
		assertFalse(encoded.indexOf("ssw") >= 0);
		assertEquals(s, Encrypt.decodeString(encoded));
	}
}
