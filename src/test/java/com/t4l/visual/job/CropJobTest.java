package com.t4l.visual.job;

import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class CropJobTest extends TestCase {

	/**
	 * Trimming an image whose pixels fill columns 3 to 7 and rows 2 to 4 of a 20 x 10 image leaves
	 * exactly those 5 x 3 pixels.
	 */
	public void testTrimKeepsOnlyThePaintedPixels() throws Exception {
		BufferedImage bi = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		g.fillRect(3, 2, 5, 3);
		g.dispose();
		VisualImage vi = new VisualImage(bi);
		new CropJob(vi).run();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals(5, vi.getBufferedImage().getWidth());
		assertEquals(3, vi.getBufferedImage().getHeight());
		assertEquals(3, (int) vi.getBounds(false, false).getX());
	}
}
