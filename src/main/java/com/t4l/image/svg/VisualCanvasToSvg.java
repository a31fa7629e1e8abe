package com.t4l.image.svg;

import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Writer;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Writes a canvas as an SVG document by painting it onto batik's SVGGraphics2D, which records
 * every drawing call as SVG elements. Pictures on the canvas are embedded as PNG data.
 */
public class VisualCanvasToSvg {
	static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";

	VisualCanvas canvas;

	public VisualCanvasToSvg(VisualCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Writes the whole document to the writer, which is flushed but not closed.
	 */
	public void write(Writer writer) throws IOException {
		DOMImplementation dom = GenericDOMImplementation.getDOMImplementation();
		Document document = dom.createDocument(SVG_NAMESPACE, "svg", null);
		SVGGraphics2D g = new SVGGraphics2D(document);
		try {
			g.setSVGCanvasSize(new Dimension(canvas.getWidth(), canvas.getHeight()));
			canvas.paint(g, true);
			// true: attributes are written as CSS style properties.
			g.stream(writer, true);
			writer.flush();
		} finally {
			g.dispose();
		}
	}
}
