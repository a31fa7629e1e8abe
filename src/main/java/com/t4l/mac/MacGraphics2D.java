package com.t4l.mac;

import java.awt.Graphics2D;

/**
 * Hands out the Graphics2D that the visual components paint with. The
 * result is always a copy of the given graphics, so the painter may change
 * its transform, clip and composite and must dispose of it afterwards.
 */
public class MacGraphics2D {

	private MacGraphics2D() {
	}

	/**
	 * Returns a new Graphics2D that draws where g draws, with g's current
	 * state.
	 */
	public static Graphics2D create(Graphics2D g) {
		return (Graphics2D) g.create();
	}
}
