package com.t4l.mac;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Stands between a printer job and the Printable that draws the pages. The
 * Mac print system asks for the same page several times; each request gets
 * its own copy of the graphics, so whatever the Printable changes in one pass
 * (transform, clip, colours) can't leak into the next.
 */
public class MacProxyPrintable implements Printable {
	final Printable printable;

	public MacProxyPrintable(Printable printable) {
		this.printable = printable;
	}

	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		Graphics copy = g.create();
		try {
			return printable.print(copy, pageFormat, pageIndex);
		} finally {
			copy.dispose();
		}
	}
}
