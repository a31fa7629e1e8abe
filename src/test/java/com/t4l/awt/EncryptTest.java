package com.t4l.awt;

import java.util.Arrays;

import junit.framework.TestCase;

public class EncryptTest extends TestCase {

	public void testStringRoundTrip() throws Exception {
		String s = "p\u00e4ssw\u00f6rd 123!";
		String encoded = Encrypt.encodeString(s);
		assertFalse(encoded.indexOf("ssw") >= 0);
		assertEquals(s, Encrypt.decodeString(encoded));
	}

	public void testBase64() throws Exception {
		assertEquals("dXNlcjpwYXNz", Encrypt.base64Encode("user:pass".getBytes("US-ASCII")));
		byte[] b = new byte[] { 0, -1, 7, 42, -128 };
		assertTrue(Arrays.equals(b, Encrypt.base64Decode(Encrypt.base64Encode(b))));
	}
}
