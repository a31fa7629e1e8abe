/*
 * Checks NaturalStringComparator ordering: null comes first, digit runs compare by value so 9
 * precedes 10, and a prefix comes before longer strings.
 */
package com.t4l.io;

import java.util.Arrays;

import junit.framework.TestCase;

public class NaturalStringComparatorTest extends TestCase {
	public void testOrder() {
		String[] s = new String[] { "page 10", "Page 9", "page 2", "page 02b", "page", null, "a1b10", "a1b9" };
		NaturalStringComparator c = new NaturalStringComparator(false);
		Arrays.sort(s, c);
		assertEquals(Arrays.asList(new String[] { null, "a1b9", "a1b10", "page", "page 2", "page 02b", "Page 9", "page 10" }),
				Arrays.asList(s));
	}

	public void testCase() {
		NaturalStringComparator c = new NaturalStringComparator();
		assertTrue(c.compare("B", "a") < 0);
		c.setCaseSensitive(false);
		assertTrue(c.compare("B", "a") > 0);
		// Even with case sensitivity off, "a" and "A" must not compare equal, so their order stays
		// fixed.
		assertTrue(c.compare("a", "A") != 0);
		assertEquals(0, c.compare("x7", "x7"));
	}
}
