package com.t4l.visual;

import com.t4l.awt.MiscAWT;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLZipReader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * Draws a saved document (a page, a set of pages or a single object) from its file, for
 * previews of files that carry no preview image of their own.
 */
public class VisualDocumentRenderer {

	private final VisualComponent[] components;

	/**
	 * Reads the document from the stream.
	 *
	 * @param fm a monitor for the reading, or null.
	 */
	public VisualDocumentRenderer(InputStream in, FeedbackMonitor fm) throws IOException {
		XMLZipReader reader = new XMLZipReader(in, -1L, fm, new String[] { "preview.png", "large_preview.png" }, fm);
		reader.read();
		VisualComponent[] c = VisualComponent.createVisualComponent(reader.getMainTag(), reader.resourceMap, false, fm);
		components = c == null ? new VisualComponent[0] : c;
	}

	/**
	 * Returns the first page (or the object) drawn to fit in a w by h image, or null if the
	 * document holds nothing to draw.
	 */
	public Image createImage(int w, int h) {
		if (components.length == 0 || w <= 0 || h <= 0)
			return null;
		VisualComponent c = components[0];
		BufferedImage source;
		if (c instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas) c;
			if (vc.getWidth() <= 0 || vc.getHeight() <= 0)
				return null;
			source = new BufferedImage(vc.getWidth(), vc.getHeight(), BufferedImage.TYPE_INT_ARGB);
			vc.paint(source);
		} else {
			source = MiscAWT.paint(new Object[] { c }, null, false, false, true);
		}
		double k = Math.min(((double) w) / source.getWidth(), ((double) h) / source.getHeight());
		int iw = Math.max(1, (int) (source.getWidth() * k)), ih = Math.max(1, (int) (source.getHeight() * k));
		BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);
		g.drawImage(source, 0, 0, iw, ih, null);
		g.dispose();
		return bi;
	}
}
