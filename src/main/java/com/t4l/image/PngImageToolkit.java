package com.t4l.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * An image toolkit that reads and writes PNG images through javax.imageio. The alpha channel of
 * the image is kept; a white background for paintables is chosen by ImageToolkit from the
 * "Transparent Background" setting before the image gets here.
 */
public class PngImageToolkit extends BasicRasterImageToolkit {
	public static final PngImageToolkit instance = new PngImageToolkit();

	/**
	 * Numbers the files written by the one-argument exportPNG, starting again at 0 each run.
	 */
	private static int ctr = 0;

	/**
	 * Export a single image to a new numbered PNG file in the working directory, for debugging.
	 * Returns null if writing fails.
	 */
	public static File exportPNG(BufferedImage bi) {
		File file = new File("Image " + (ctr++) + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			exportPNG(bi, out, false);
			return file;
		} catch (IOException e) {
			return null;
		} finally {
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Writes the image as a PNG. Passing true for smallest uses the strongest compression, which
	 * is slower but gives the smallest file; false uses the encoder's default. The stream is left
	 * open.
	 */
	public static void exportPNG(BufferedImage bi, OutputStream out, boolean smallest) throws IOException {
		Iterator writers = ImageIO.getImageWritersByFormatName("png");
		if (!writers.hasNext())
			throw new IOException("No PNG encoder is available.");
		ImageWriter writer = (ImageWriter) writers.next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (smallest && param.canWriteCompressed()) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// Quality 0 asks for the highest deflate level.
				param.setCompressionQuality(0f);
			}
			writer.write(null, new IIOImage(bi, null, null), param);
			ios.flush();
		} finally {
			writer.dispose();
			ios.close();
		}
	}

	public Image createImage(InputStream in, String expectedFileType) throws IOException {
		BufferedImage bi = ImageIO.read(in);
		if (bi == null)
			throw new IOException("The data is not a readable PNG image.");
		return bi;
	}

	public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException {
		exportPNG(image, out, false);
	}

	String[] types = {"png"};

	public String[] getReadableFileTypes() {
		return types;
	}

	public String[] getWriteableFileTypes() {
		return types;
	}
}
