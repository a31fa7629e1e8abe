/*
 * Checks that MeasuredInputStream counts reads and skips, and that reset rolls the read count back
 * to the mark. Reading 10 then 20 gives 30, reset gives 10, and skipping 5 gives 15.
 */
package com.t4l.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

public class MeasuredInputStreamTest extends TestCase {

	public void testCountsReadsSkipsAndReset() throws Exception {
		MeasuredInputStream in = new MeasuredInputStream(new BufferedInputStream(new ByteArrayInputStream(new byte[100])));
		in.read(new byte[10]);
		in.mark(100);
		in.read(new byte[20], 0, 20);
		assertEquals(30, in.getBytesRead());
		in.reset();
		assertEquals(10, in.getBytesRead());
		in.skip(5);
		assertEquals(15, in.getBytesRead());
		assertEquals(5, in.getBytesSkipped());
	}
}
