package com.t4l.print;

import com.t4l.awt.HasBounds;
import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

public class PrintTest extends TestCase {

	/**
	 * A greeting card sheet holds two pages (front and back cover); printing a 3-page site sheet
	 * by sheet paints every page.
	 */
	public void testGreetingCardPrintsEveryPage() throws Exception {
		final Set painted = new HashSet();
		Paintable[] pages = new Paintable[3];
		for (int i = 0; i < pages.length; i++) {
			final Integer n = new Integer(i);
			pages[i] = new Paintable() {
				public int getWidth() {
					return 400;
				}

				public int getHeight() {
					return 300;
				}

				public void paint(Graphics g, boolean topleft) {
					painted.add(n);
				}
			};
		}
		Print print = new Print(pages);
		print.setPrintMode(Print.PRINT_GREETINGCARD, PageFormat.PORTRAIT);
		BufferedImage sheet = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		int sheets = 0;
		while (print.print(sheet.createGraphics(), new PageFormat(), sheets) == Printable.PAGE_EXISTS)
			sheets++;
		assertEquals(2, sheets);
		assertEquals(3, painted.size());
	}

	/**
	 * Table tent: the sheet holds the second page upside down in the top half and the first page
	 * upright in the bottom half, so the tent reads right from both sides.
	 */
	public void testTableTentTurnsTheTopHalf() throws Exception {
		final double[] xscale = new double[2];
		Paintable[] pages = new Paintable[2];
		for (int i = 0; i < pages.length; i++) {
			final int n = i;
			pages[i] = new Paintable() {
				public int getWidth() {
					return 400;
				}

				public int getHeight() {
					return 300;
				}

				public void paint(Graphics g, boolean topleft) {
					xscale[n] = ((Graphics2D) g).getTransform().getScaleX();
				}
			};
		}
		Print print = new Print(pages);
		print.setPrintMode(Print.PRINT_TABLETENT, PageFormat.PORTRAIT);
		BufferedImage sheet = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		assertEquals(Printable.PAGE_EXISTS, print.print(sheet.createGraphics(), new PageFormat(), 0));
		assertTrue("first page upright", xscale[0] > 0);
		assertTrue("second page upside down", xscale[1] < 0);
	}

	/**
	 * A thumbnail sheet of two pages that have bounds: each page is painted into its own cell,
	 * not clipped away by the cell before it.
	 */
	public void testThumbnailsPaintEachBoundedPage() throws Exception {
		final Rectangle[] clip = new Rectangle[2];
		Paintable[] pages = new Paintable[2];
		for (int i = 0; i < pages.length; i++) {
			final int n = i;
			pages[i] = new BoundedPage() {
				public void paint(Graphics g, boolean topleft) {
					clip[n] = g.getClipBounds();
				}
			};
		}
		Print print = new Print(pages);
		print.setPrintMode(Print.PRINT_THUMBNAILS, PageFormat.PORTRAIT);
		BufferedImage sheet = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		assertEquals(Printable.PAGE_EXISTS, print.print(sheet.createGraphics(), new PageFormat(), 0));
		assertEquals(new Rectangle(0, 0, 100, 80), clip[0]);
		assertEquals(new Rectangle(0, 0, 100, 80), clip[1]);
	}

	static abstract class BoundedPage implements Paintable, HasBounds {
		public int getWidth() {
			return 100;
		}

		public int getHeight() {
			return 80;
		}

		public Rectangle2D getBounds() {
			return new Rectangle2D.Double(0, 0, 100, 80);
		}

		public Point2D getCenter() {
			return new Point2D.Double(50, 40);
		}
	}
}
