package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * A panel that shows an image at its own size, with an optional border
 * around it. Components can be laid out over the image.
 * <P>
 * Built from a URL, the image is read only when callLazyConstructor() is
 * called (or the panel is first painted), so a dialog can be built before
 * its picture is loaded.
 */
public class ImagePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	protected BufferedImage image;
	protected URL imageSource;
	protected int borderThickness = 1;
	public Color borderColor = Color.black;

	public ImagePanel(BufferedImage image) {
		this.image = image;
		setOpaque(true);
	}

	public ImagePanel(Image image) {
		this(toBufferedImage(image));
	}

	public ImagePanel(URL imageSource) {
		this.imageSource = imageSource;
		setOpaque(true);
	}

	private static BufferedImage toBufferedImage(Image image) {
		if (image == null || image instanceof BufferedImage) return (BufferedImage)image;
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 0 || h <= 0) return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

	/** Reads the image from the URL given to the constructor, if it has not been read yet. */
	public synchronized void callLazyConstructor() {
		if (image != null || imageSource == null) return;
		try {
			image = ImageIO.read(imageSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (image == null) {
			System.err.println("ImagePanel: the image \"" + imageSource + "\" could not be read.");
			// a placeholder keeps the panel usable
			image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		}
		revalidate();
		repaint();
	}

	public BufferedImage getImage() {
		callLazyConstructor();
		return image;
	}

	public void setImage(BufferedImage bi) {
		image = bi;
		revalidate();
		repaint();
	}

	public void setBorderThickness(int i) {
		borderThickness = i;
		revalidate();
		repaint();
	}

	public int getBorderThickness() {
		return borderThickness;
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Insets i = getInsets();
		int w = i.left + i.right + 2 * borderThickness;
		int h = i.top + i.bottom + 2 * borderThickness;
		if (image != null) {
			w += image.getWidth();
			h += image.getHeight();
		}
		Dimension d = super.getPreferredSize();
		return new Dimension(Math.max(w, d.width), Math.max(h, d.height));
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		BufferedImage bi = getImage();
		Insets i = getInsets();
		if (borderThickness > 0 && borderColor != null) {
			g.setColor(borderColor);
			int w = bi == null ? getWidth() - i.left - i.right : bi.getWidth() + 2 * borderThickness;
			int h = bi == null ? getHeight() - i.top - i.bottom : bi.getHeight() + 2 * borderThickness;
			for (int a = 0; a < borderThickness; a++) {
				g.drawRect(i.left + a, i.top + a, w - 1 - 2 * a, h - 1 - 2 * a);
			}
		}
		if (bi != null) g.drawImage(bi, i.left + borderThickness, i.top + borderThickness, null);
	}
}
