/*
 * Tests Closet's store of values under keys and its pool of reusable arrays, which lends an array
 * again only at its exact length.
 */
package com.t4l;

import junit.framework.TestCase;

public class ClosetTest extends TestCase {

	/** A key with equals() but no hashCode(), like TemporaryIcon's. */
	static class Key {
		String s;
		Key(String s) {
			this.s = s;
		}
		public boolean equals(Object o) {
			return o instanceof Key && ((Key) o).s.equals(s);
		}
	}

	public void testKeysMatchByEquals() {
		Object value = new Object();
		Closet.put(new Key("icon"), value);
		assertSame(value, Closet.get(new Key("icon")));
		assertNull(Closet.get(new Key("other")));
	}

	public void testArraysAreReusedAtTheirLength() {
		int[] a = Closet.getIntArray(1234);
		assertEquals(1234, a.length);
		Closet.putIntArray(a);
		// The same array put back twice is lent only once: the first request of 1234 below gets a,
		// and the next gets a new array.
		Closet.putIntArray(a);
		assertEquals(1233, Closet.getIntArray(1233).length);
		int[] b = Closet.getIntArray(1234);
		assertSame(a, b);
		assertNotSame(a, Closet.getIntArray(1234));
	}

	public void testExpiredArrayIsNotLent() throws Exception {
		byte[] a = Closet.getByteArray(77);
		// Put back with 0, the array is not lent again once 5 ms have passed.
		Closet.putByteArray(a, 0);
		Thread.sleep(5);
		assertNotSame(a, Closet.getByteArray(77));
	}
}
