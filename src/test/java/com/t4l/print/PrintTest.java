package com.t4l.print;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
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
}
