package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * A Paintable over a BufferedImage, so image arguments can be handed to the Paintable form of a
 * transition. One instance is reused: setBufferedImage swaps the image and returns this.
 */
public class BIRepaintable implements Paintable {
	BufferedImage bi;

	public BIRepaintable() {
	}

	public BIRepaintable(BufferedImage bi) {
		this.bi = bi;
	}

	public BIRepaintable setBufferedImage(BufferedImage bi) {
		this.bi = bi;
		return this;
	}

	public BufferedImage getBufferedImage() {
		return bi;
	}

	public int getWidth() {
		return bi == null ? 0 : bi.getWidth();
	}

	public int getHeight() {
		return bi == null ? 0 : bi.getHeight();
	}

	public void paint(Graphics g, boolean topleft) {
		if (bi != null) {
			g.drawImage(bi, 0, 0, null);
		}
	}
}
