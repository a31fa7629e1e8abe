/*
 * Checks Guides snapping: a point within the tolerance of guides moves onto them, while points
 * farther away or with guide snapping off stay put. Grid snapping acts only after it is turned on.
 */
package com.t4l.awt;

import java.awt.geom.Point2D;

import com.t4l.math.UnitConversion;

import junit.framework.TestCase;

public class GuidesTest extends TestCase {

	public void testSnapToGuides() {
		Guides g = new Guides();
		g.addVerticalGuide(100);
		g.addHorizontalGuide(50);
		Point2D p = new Point2D.Double(103, 47);
		// The point (103, 47) lies 3 from guides 100 and 50, which is within the tolerance of 5.
		assertTrue(g.adjustPoint(p, 5));
		assertEquals(new Point2D.Double(100, 50), p);

		// too far away: nothing moves
		p = new Point2D.Double(110, 60);
		assertFalse(g.adjustPoint(p, 5));
		assertEquals(new Point2D.Double(110, 60), p);

		// snapping off
		g.setGuideSnapOn(false);
		p = new Point2D.Double(103, 47);
		assertFalse(g.adjustPoint(p, 5));
	}

	public void testSnapToGrid() {
		Guides g = new Guides();
		// A one-inch grid at 72 units per inch puts lines every 72 units, so (142, 70) moves to
		// (144, 72), each 2 away.
		g.setGrid(new MeasuredDimension2D(1, 1, UnitConversion.INCHES), 72);
		Point2D p = new Point2D.Double(142, 70);
		assertFalse(g.adjustPoint(p, 3));
		g.setGridSnapOn(true);
		assertTrue(g.adjustPoint(p, 3));
		assertEquals(new Point2D.Double(144, 72), p);
	}
}
