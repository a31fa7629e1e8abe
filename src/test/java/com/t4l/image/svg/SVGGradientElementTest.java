package com.t4l.image.svg;

import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import junit.framework.TestCase;

public class SVGGradientElementTest extends TestCase {

	/** A gradient tag with red at 0, green at 25% and blue at 1. */
	private static XMLTag gradient(String name) {
		XMLTag tag = new XMLTag(name);
		String[][] stops = { { "0", "#ff0000" }, { "25%", "#00ff00" }, { "1", "#0000ff" } };
		for (int i = 0; i < stops.length; i++) {
			XMLTag stop = new XMLTag(SVGUtils.SVG_ATTRIB_STOP);
			stop.setAttribute("offset", stops[i][0]);
			stop.setAttribute(SVGUtils.SVG_ATTRIB_STOP_COLOR, stops[i][1]);
			tag.add(stop);
		}
		return tag;
	}

	/** Paints the gradient along a 200 pixel line: green at a quarter, green and blue past halfway. */
	private static void assertStopsAtTheirOffsets(XMLTag tag) {
		Paint paint = SVGGradientElement.get(tag, new Rectangle2D.Double(0, 0, 200, 1));
		BufferedImage image = new BufferedImage(201, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(paint);
		g.fillRect(0, 0, 201, 1);
		g.dispose();
		Color quarter = new Color(image.getRGB(50, 0));
		assertTrue(quarter.toString(), quarter.getGreen() > 240 && quarter.getRed() < 15 && quarter.getBlue() < 15);
		Color middle = new Color(image.getRGB(125, 0));
		assertTrue(middle.toString(), middle.getGreen() > 100 && middle.getBlue() > 100);
	}

	/**
	 * The stops of a linear gradient sit at their offsets along the line: green at a quarter of
	 * the way, and blue only at its end.
	 */
	public void testLinearStopsSitAtTheirOffsets() {
		XMLTag tag = gradient(SVGUtils.SVG_LINEAR_GRADIENT);
		tag.setAttribute(SVGUtils.SVG_ATTRIB_X1, "0");
		tag.setAttribute(SVGUtils.SVG_ATTRIB_Y1, "0");
		tag.setAttribute(SVGUtils.SVG_ATTRIB_X2, "200");
		tag.setAttribute(SVGUtils.SVG_ATTRIB_Y2, "0");
		assertStopsAtTheirOffsets(tag);
	}

	/**
	 * The stops of a radial gradient sit at their offsets along the radius: green a quarter of the
	 * way out, and blue only at the rim.
	 */
	public void testRadialStopsSitAtTheirOffsets() {
		XMLTag tag = gradient(SVGUtils.SVG_RADIAL_GRADIENT);
		tag.setAttribute(SVGUtils.SVG_ATTRIB_CX, "0");
		tag.setAttribute(SVGUtils.SVG_ATTRIB_CY, "0");
		tag.setAttribute(SVGUtils.SVG_ATTRIB_R, "200");
		assertStopsAtTheirOffsets(tag);
	}
}
