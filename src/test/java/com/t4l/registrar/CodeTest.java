package com.t4l.registrar;

import junit.framework.TestCase;

public class CodeTest extends TestCase {

	public void testEveryCodeIsRefused() {
		assertNotNull(Code.checkCode("WebBlender", 2, null));
		assertNotNull(Code.checkCode("WebBlender", 2, ""));
		assertNotNull(Code.checkCode("WebBlender", 2, "ABCDEF-GHIJKL-MNOPQR"));
		assertNotNull(Code.checkCode("Frames", 4, "AAAAAA-AAAAAA-AAAAAA"));
		assertFalse(Code.isUpgradeCode("ABCDEF-GHIJKL-MNOPQR"));
		assertFalse(Code.isOldCode("ABCDEF-GHIJKL-MNOPQR", 10));
	}

	public void testOrdinal() {
		assertEquals(0, Code.ordinal("A"));
		assertEquals(2, Code.ordinal("c"));
		assertEquals(7, Code.ordinal("7"));
		assertEquals(-1, Code.ordinal("-"));
	}
}
