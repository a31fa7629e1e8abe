package de.rennotro.dsj.src.rtmp;

import java.util.Arrays;

import junit.framework.TestCase;

public class RTMPMessageTest extends TestCase {

	private static void assertChunks(RTMPMessage m, int[] expected) {
		byte[] b = new byte[expected.length];
		for(int i=0; i<b.length; i++) b[i] = (byte)expected[i];
		assertEquals(Arrays.toString(b), Arrays.toString(m.toByteArray()));
	}

	public void testContinuationHeaders() {
		// the second value starts exactly at the chunk boundary
		AMFType[] atBoundary = {new AMFType(2, "abcde"), new AMFType(1, Boolean.TRUE)};
		assertChunks(new RTMPMessage(3, 1, 20, atBoundary, 8), new int[] {3, 0, 0, 0, 0, 0, 10, 20, 1, 0, 0, 0,
				2, 0, 5, 'a', 'b', 'c', 'd', 'e', 0xc3, 1, 1});
		// a value split across chunks, followed by one that crosses the next boundary
		AMFType[] split = {new AMFType(0, "1"), new AMFType(2, "abcdefg")};
		assertChunks(new RTMPMessage(3, 1, 20, split, 8), new int[] {3, 0, 0, 0, 0, 0, 19, 20, 1, 0, 0, 0,
				0, 0x3f, 0xf0, 0, 0, 0, 0, 0, 0xc3, 0, 2, 0, 7, 'a', 'b', 'c', 'd', 0xc3, 'e', 'f', 'g'});
	}
}
