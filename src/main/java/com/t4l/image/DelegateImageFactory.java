package com.t4l.image;

import java.awt.image.BufferedImage;

/**
 * An ImageFactory that can hand its work on to the shared pool of ImageUtilities. A list that
 * renders many thumbnails of one size can keep them in a pool of its own, or share them with the
 * rest of the program.
 */
public class DelegateImageFactory extends ImageFactory {
	/** When true, checkouts and check-ins go to the shared ImageUtilities pool. */
	boolean useSharedPool;

	/**
	 * @param useSharedPool true to hand every checkout and check-in on to ImageUtilities; false to
	 * keep a pool of its own.
	 */
	public DelegateImageFactory(boolean useSharedPool) {
		this.useSharedPool = useSharedPool;
	}

	public BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
		if (useSharedPool)
			return ImageUtilities.checkoutImage(w, h, type, clear);
		return super.checkoutImage(w, h, type, clear);
	}

	public void checkinImage(BufferedImage image) {
		if (useSharedPool) {
			ImageUtilities.checkinImage(image);
		} else {
			super.checkinImage(image);
		}
	}
}
