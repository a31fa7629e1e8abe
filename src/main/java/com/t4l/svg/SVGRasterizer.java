package com.t4l.svg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * Renders an SVG document into a BufferedImage with batik's image transcoder. The document is
 * read once, so it can be rendered at several sizes.
 */
public class SVGRasterizer {
	byte[] data;
	/** The document's location, so relative references in it resolve; may be null. */
	String uri;

	/**
	 * Reads the whole stream; the stream is not closed.
	 */
	public SVGRasterizer(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read = in.read(buffer);
		while (read != -1) {
			out.write(buffer, 0, read);
			read = in.read(buffer);
		}
		data = out.toByteArray();
	}

	public SVGRasterizer(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			data = new SVGRasterizer(in).data;
		} finally {
			in.close();
		}
		uri = file.toURI().toString();
	}

	/**
	 * The document at its own size.
	 */
	public BufferedImage getImage() throws TranscoderException {
		return render(-1, -1);
	}

	/**
	 * The document scaled to the given size.
	 */
	public BufferedImage getImage(int width, int height) throws TranscoderException {
		return render(width, height);
	}

	private BufferedImage render(int width, int height) throws TranscoderException {
		BufferedImageTranscoder transcoder = new BufferedImageTranscoder();
		if (width > 0)
			transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, new Float(width));
		if (height > 0)
			transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, new Float(height));
		TranscoderInput input = new TranscoderInput(new ByteArrayInputStream(data));
		if (uri != null)
			input.setURI(uri);
		transcoder.transcode(input, null);
		return transcoder.image;
	}

	/**
	 * Keeps the rendered image instead of encoding it.
	 */
	static class BufferedImageTranscoder extends ImageTranscoder {
		BufferedImage image;

		public BufferedImage createImage(int width, int height) {
			return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}

		public void writeImage(BufferedImage img, TranscoderOutput output) {
			image = img;
		}
	}
}
