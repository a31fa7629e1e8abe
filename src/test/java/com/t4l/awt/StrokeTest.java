package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import junit.framework.TestCase;

public class StrokeTest extends TestCase {

	public void testWaveOutline() {
		WaveStroke w = new WaveStroke(2, 20, 5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
		Rectangle2D r = w.createStrokedShape(new Line2D.Float(0, 0, 100, 0)).getBounds2D();
		// the wave swings 5 each way, and the line adds 1 on each side
		assertEquals(12, r.getHeight(), .5);
		assertEquals(100, r.getWidth(), 2);
	}

	public void testCalligraphyOutline() {
		Line2D line = new Line2D.Float(0, 0, 100, 0);
		// A pen 10 long set square to the line sweeps a band 10 high. Set along the line, the pen
		// gives a flat shape whose ends stick out 5 each way, so it is 110 wide.
		Rectangle2D across = new CalligraphyStroke(10, (float) (Math.PI / 2)).createStrokedShape(line).getBounds2D();
		assertEquals(10, across.getHeight(), .01);
		Rectangle2D along = new CalligraphyStroke(10, 0).createStrokedShape(line).getBounds2D();
		assertEquals(0, along.getHeight(), .01);
		assertEquals(110, along.getWidth(), .01);
	}
}
