package com.t4l.image.wmf;

import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.batik.transcoder.wmf.tosvg.WMFPainter;
import org.apache.batik.transcoder.wmf.tosvg.WMFRecordStore;

/**
 * Decodes a Windows metafile with batik's WMF reader and painter, and produces the picture as an
 * image. The picture has the metafile's viewport size in its own units, scaled down to fit
 * ImageUtilities.maximumSize; what the metafile does not paint stays transparent.
 */
public class WmfDecoder implements ImageProducer {
	BufferedImage image;
	/** The painted picture's own producer, which does the work of this one. */
	ImageProducer source;

	/**
	 * Reads and paints the whole metafile; the stream is read to its end but not closed.
	 */
	public WmfDecoder(InputStream in) throws IOException {
		WMFRecordStore store = new WMFRecordStore();
		if (!store.read(new DataInputStream(new BufferedInputStream(in))))
			throw new IOException("The data is not a readable Windows metafile.");
		int w = store.getVpW();
		int h = store.getVpH();
		if (w <= 0 || h <= 0)
			throw new IOException("The metafile has no size (" + w + "x" + h + ").");
		double scale = 1;
		if (ImageUtilities.maximumSize != null) {
			scale = Math.min(1, Math.min((double) ImageUtilities.maximumSize.width / w,
					(double) ImageUtilities.maximumSize.height / h));
		}
		int iw = Math.max(1, (int) Math.round(w * scale));
		int ih = Math.max(1, (int) Math.round(h * scale));
		image = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.scale(scale, scale);
			g.translate(-store.getVpX(), -store.getVpY());
			new WMFPainter(store).paint(g);
		} finally {
			g.dispose();
		}
		source = image.getSource();
	}

	public void addConsumer(ImageConsumer ic) {
		source.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return source.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		source.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		source.startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		source.requestTopDownLeftRightResend(ic);
	}
}
