/*
 * Supplies ScrollablePreview with the size and painting of one BufferedImage. The contents size is
 * the image's pixel size, or 0 by 0 when there is no image.
 */
package com.t4l.swing;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A ScrollablePreview of one image.
 */
public class BufferedImagePanel extends ScrollablePreview {
	private static final long serialVersionUID = 1L;

	protected BufferedImage image;

	public BufferedImagePanel() {
		this(null);
	}

	public BufferedImagePanel(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}

	/** Shows another image, keeping the magnification (or applying the forced zoom again). */
	public void setImage(BufferedImage bi) {
		image = bi;
		reset();
	}

	public int getContentsWidth() {
		return image == null ? 0 : image.getWidth();
	}

	public int getContentsHeight() {
		return image == null ? 0 : image.getHeight();
	}

	protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
			Rectangle2D bounds) {
		// The field is read once, so the null check and the drawing use the same image.
		BufferedImage bi = image;
		if (bi == null) {
			// With no image, the screen transform is set so the empty-state painting fills the
			// content panel in panel pixels rather than image coordinates.
			g.setTransform(screenTransform);
			paintEmptyContents(g, getContentPanel().getWidth(), getContentPanel().getHeight());
			return;
		}
		// Bilinear interpolation is only asked for when the image is scaled; at magnification 1,
		// pixels map one to one.
		if (getMagnification() != 1) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		g.drawImage(bi, 0, 0, null);
	}
}
