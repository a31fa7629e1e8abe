/*
 * Encodes a one-frame SWF movie holding a red square with a square hole, writes it to a temporary
 * file, and decodes it again. It then renders the movie with SWFRenderer into a 100 by 100 image.
 * Pixel checks confirm that the shape lands at its placed offset, that the cut-out inside stays
 * white, and that points outside the square show the white background.
 */
package com.t4l.swf;

import com.flagstone.transform.Background;
import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSMovieObject;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSShowFrame;
import com.flagstone.transform.datatype.Bounds;
import com.flagstone.transform.datatype.Color;
import com.flagstone.transform.fillstyle.FillStyle;
import com.flagstone.transform.fillstyle.SolidFill;
import com.flagstone.transform.linestyle.LineStyle;
import com.flagstone.transform.shape.DefineShape3;
import com.flagstone.transform.shape.Line;
import com.flagstone.transform.shape.Shape;
import com.flagstone.transform.shape.ShapeStyle;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import junit.framework.TestCase;

public class SWFRendererShapeTest extends TestCase {

	public void testShapeIsDrawnWherePlaced() throws Exception {
		// A red square of 50 pixels (1000 twips) with a hole of 10 pixels in its middle.
		Shape shape = new Shape();
		// Starting at the origin with fill style 1, the first entry of the fill list, the four
		// lines trace the 1000-twip outer edge back to the start.
		shape.add(new ShapeStyle().setMove(0, 0).setFillStyle(1));
		shape.add(new Line(1000, 0));
		shape.add(new Line(0, 1000));
		shape.add(new Line(-1000, 0));
		shape.add(new Line(0, -1000));
		// A move with no new fill starts a second closed path 200 twips wide inside the first; the
		// asserts expect this inner area to stay unfilled.
		shape.add(new ShapeStyle().setMove(400, 400));
		shape.add(new Line(0, 200));
		shape.add(new Line(200, 0));
		shape.add(new Line(0, -200));
		shape.add(new Line(-200, 0));
		ArrayList fills = new ArrayList();
		fills.add(new SolidFill(new Color(255, 0, 0)));
		DefineShape3 square = new DefineShape3(1, new Bounds(0, 0, 1000, 1000), fills, new ArrayList(), shape);

		FSMovie movie = new FSMovie();
		// 2000 twips is 100 pixels at 20 twips per pixel, which matches the 100 by 100 Dimension
		// given to the renderer, so the asserted pixels map one to one.
		movie.setFrameSize(new FSBounds(0, 0, 2000, 2000));
		movie.add(new FSMovieObject(new Background(new Color(255, 255, 255))));
		movie.add(new FSDefineShape3(square));
		// Places the shape at twip offset (400, 200), which is (20, 10) pixels.
		movie.add(new FSPlaceObject2(1, 1, 400, 200));
		movie.add(new FSShowFrame());
		File file = File.createTempFile("shape", ".swf");
		file.deleteOnExit();
		movie.encodeToFile(file.getAbsolutePath());

		// Reading the file back means the render covers decoding as well as encoding.
		FSMovie read = new FSMovie(file.getAbsolutePath());
		SWFRenderer renderer = new SWFRenderer(read.getObjects(), new Dimension(100, 100));
		BufferedImage bi = new BufferedImage(renderer.getWidth(), renderer.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		renderer.paint(g);
		g.dispose();

		// Placed at (20, 10) pixels: the square covers 20..70 by 10..60, the hole 40..50 by 30..40.
		assertEquals(0xffff0000, bi.getRGB(25, 15));
		// (65, 55) lies inside the square's far corner, 5 pixels in from its edges at 70 and 60.
		assertEquals(0xffff0000, bi.getRGB(65, 55));
		assertEquals(0xffffffff, bi.getRGB(45, 35));
		// (10, 5) is above and left of the placed square and (75, 65) below and right of it, so
		// both must show the white background.
		assertEquals(0xffffffff, bi.getRGB(10, 5));
		assertEquals(0xffffffff, bi.getRGB(75, 65));
	}
}
