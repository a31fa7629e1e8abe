/*
 * Checks AMFType encodings byte by byte. assertEncodes turns the expected ints into bytes,
 * compares them with the first encodedSize() bytes of toBytes(), and requires encodedSize() to
 * equal the expected length. The AMF0 cases use types below 260, and the AMF3 cases use 260 to
 * 262.
 */
package de.rennotro.dsj.src.rtmp;

import java.util.Arrays;

import junit.framework.TestCase;

public class AMFTypeTest extends TestCase {

	private static void assertEncodes(AMFType t, int[] expected) {
		byte[] b = new byte[expected.length];
		for(int i=0; i<b.length; i++) b[i] = (byte)expected[i];
		assertTrue(t.toString(), Arrays.equals(b, Arrays.copyOf(t.toBytes(), t.encodedSize())));
		assertEquals(expected.length, t.encodedSize());
	}

	public void testAMF0Values() {
		assertEncodes(new AMFType(0, "1.5"), new int[] {0, 0x3f, 0xf8, 0, 0, 0, 0, 0, 0});
		assertEncodes(new AMFType(1, Boolean.TRUE), new int[] {1, 1});
		assertEncodes(new AMFType(2, "ab"), new int[] {2, 0, 2, 'a', 'b'});
		assertEncodes(new AMFType(2, "ab", false), new int[] {0, 2, 'a', 'b'});
		// 258 = 0x0102, written as two big-endian bytes with no marker.
		assertEncodes(new AMFType(16, "258"), new int[] {1, 2});
		AMFType[] members = {new AMFType(2, "k", false), new AMFType(4, "-2"), new AMFType(9, null)};
		// Type 4 writes -2 as four two's-complement bytes with no marker, and type 9 writes an
		// empty key (0, 0) before the end marker 9.
		assertEncodes(new AMFType(3, members), new int[] {3, 0, 1, 'k', 0xff, 0xff, 0xff, 0xfe, 0, 0, 9});
		AMFType[] inner = {new AMFType(2, "k", false), new AMFType(1, Boolean.TRUE), new AMFType(9, null)};
		AMFType[] outer = {new AMFType(2, "a", false), new AMFType(3, inner), new AMFType(2, "b", false), new AMFType(3, inner), new AMFType(9, null)};
		assertEncodes(new AMFType(3, outer), new int[] {3, 0, 1, 'a', 3, 0, 1, 'k', 1, 1, 0, 0, 9,
				0, 1, 'b', 3, 0, 1, 'k', 1, 1, 0, 0, 9, 0, 0, 9});
		assertEquals("0x2: ab", new AMFType(2, "ab").toString());
	}

	public void testAMF3Values() {
		assertEncodes(new AMFType(260, "5"), new int[] {5});
		// 300 = 2*128 + 44, so the first byte is 0x80|2 = 0x82 and the second is 44 = 0x2c.
		assertEncodes(new AMFType(260, "300"), new int[] {0x82, 0x2c});
		assertEncodes(new AMFType(260, "2097152"), new int[] {0x80, 0xc0, 0x80, 0x00});
		assertEncodes(new AMFType(261, "-2"), new int[] {5, 0xc0, 0, 0, 0, 0, 0, 0, 0});
		// The header (2 << 1) | 1 = 5 is written as the two bytes 0x80, 0x05.
		assertEncodes(new AMFType(262, "hi"), new int[] {6, 0x80, 0x05, 'h', 'i'});
		assertEncodes(new AMFType(262, "undefined"), new int[] {6, 0x80, 0x13, 'u', 'n', 'd', 'e', 'f', 'i', 'n', 'e', 'd'});
	}
}
