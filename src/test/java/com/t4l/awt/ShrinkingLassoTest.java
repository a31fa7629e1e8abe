/*
 * Traces a 4x4 block of opaque pixels that has a one-pixel hole, then checks the outline's bounds
 * and that even-odd filling leaves both the hole and the outside empty.
 */
package com.t4l.awt;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import junit.framework.TestCase;

public class ShrinkingLassoTest extends TestCase {

	public void testTraceSquareWithHole() {
		BufferedImage bi = new BufferedImage(6, 6, BufferedImage.TYPE_INT_ARGB);
		for (int y = 1; y < 5; y++)
			for (int x = 1; x < 5; x++)
				if (!(x == 2 && y == 2)) bi.setRGB(x, y, 0xff000000);
		GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		ShrinkingLasso.tracePixels(path, bi, null, 200);
		assertEquals(new Rectangle2D.Double(1, 1, 4, 4), path.getBounds2D());
		assertTrue(path.contains(1.5, 1.5));
		assertFalse(path.contains(2.5, 2.5));
		assertFalse(path.contains(0.5, 0.5));
	}
}
