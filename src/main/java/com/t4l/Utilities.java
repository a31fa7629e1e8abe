package com.t4l;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Small helpers needed at start-up, before the heavier toolkits are loaded:
 * reading the splash image and making random identifiers.
 */
public class Utilities {

	private static final String PASSWORD_CHARACTERS =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static SecureRandom random;

	/**
	 * Returns a random string of letters and digits of the given length.
	 */
	public static String getPassword(int length) {
		synchronized (PASSWORD_CHARACTERS) {
			if (random == null)
				random = new SecureRandom();
			StringBuffer sb = new StringBuffer(length);
			for (int i = 0; i < length; i++) {
				sb.append(PASSWORD_CHARACTERS.charAt(random.nextInt(PASSWORD_CHARACTERS.length())));
			}
			return sb.toString();
		}
	}

	/**
	 * Reads an image from a URL.
	 * @return the image, or null if the URL is null or can't be read
	 */
	public static BufferedImage loadImage(URL url) {
		if (url == null)
			return null;
		try {
			BufferedImage bi = ImageIO.read(url);
			if (bi != null)
				return bi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// formats ImageIO doesn't know may still load through the AWT toolkit
		try {
			ImageIcon icon = new ImageIcon(url);
			if (icon.getImageLoadStatus() == MediaTracker.COMPLETE)
				return makeBufferedImage(icon.getImage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the image as a BufferedImage: a BufferedImage is returned as it
	 * is, any other image is waited for and drawn into a new ARGB image.
	 * @return the BufferedImage, or null if the image is null or never loads
	 */
	public static BufferedImage makeBufferedImage(Image image) {
		if (image == null)
			return null;
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		// ImageIcon waits until the image is fully loaded
		ImageIcon icon = new ImageIcon(image);
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(icon.getImage(), 0, 0, null);
		g.dispose();
		return bi;
	}
}
