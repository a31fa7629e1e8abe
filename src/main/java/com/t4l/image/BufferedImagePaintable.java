package com.t4l.image;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * A Paintable that draws one BufferedImage at its own size. Toolkits write the image itself
 * instead of painting it again.
 */
public class BufferedImagePaintable implements Paintable {
	BufferedImage image;

	public BufferedImagePaintable(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getBufferedImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/**
	 * The image is drawn at the origin; an image has no position of its own, so both anchors are the same.
	 */
	public void paint(Graphics g, boolean topleft) {
		g.drawImage(image, 0, 0, null);
	}
}
