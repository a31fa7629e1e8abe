/*
 * Decodes motion-JPEG video frames for JMF into packed int RGB pixels with the alpha byte cleared.
 * Each call to process takes one Buffer of JPEG bytes, runs it through addHuffmanTables, reads it
 * with ImageIO and copies the pixels, timing and flags into the output Buffer. The formats stored
 * by setInputFormat and setOutputFormat are preferences: process builds its own output format when
 * none is set or the decoded size differs.
 */
package com.t4l.jmf;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

/**
 * A JMF Codec that decodes the frames of a motion-JPEG movie into packed int RGB pixels
 * (0xRRGGBB, one int per pixel, top row first). Each frame is a whole JPEG image; frames that
 * leave out their Huffman tables, as AVI motion-JPEG often does, get the standard tables.
 */
public class JPEGMovieCodec implements Codec {
	private VideoFormat inputFormat;
	private RGBFormat outputFormat;

	public String getName() {
		return "JPEG Movie Decoder";
	}

	public Format[] getSupportedInputFormats() {
		return new Format[] { new VideoFormat(VideoFormat.JPEG) };
	}

	public Format[] getSupportedOutputFormats(Format input) {
		// With no input known, offers a 32-bit int RGB format of unset size and rate, so the codec
		// can be matched before a size is known.
		if (input == null)
			return new Format[] { new RGBFormat(null, Format.NOT_SPECIFIED, Format.intArray, Format.NOT_SPECIFIED, 32,
					0xff0000, 0xff00, 0xff) };
		if (!(input instanceof VideoFormat) || !input.getEncoding().equalsIgnoreCase(VideoFormat.JPEG))
			return new Format[0];
		return new Format[] { createOutputFormat((VideoFormat) input, ((VideoFormat) input).getSize()) };
	}

	public Format setInputFormat(Format format) {
		if (!(format instanceof VideoFormat) || !format.getEncoding().equalsIgnoreCase(VideoFormat.JPEG))
			return null;
		inputFormat = (VideoFormat) format;
		return format;
	}

	public Format setOutputFormat(Format format) {
		if (!(format instanceof RGBFormat))
			return null;
		outputFormat = (RGBFormat) format;
		return format;
	}

	/**
	 * Describes tightly packed, top-row-first pixels, one int each with a line stride of the
	 * width, so a 320 x 240 frame has length 76800; a null size leaves both unset.
	 */
	static RGBFormat createOutputFormat(VideoFormat input, Dimension size) {
		int length = size == null ? Format.NOT_SPECIFIED : size.width * size.height;
		int lineStride = size == null ? Format.NOT_SPECIFIED : size.width;
		return new RGBFormat(size, length, Format.intArray, input.getFrameRate(), 32,
				0xff0000, 0xff00, 0xff, 1, lineStride, Format.FALSE, Format.NOT_SPECIFIED);
	}

	public int process(Buffer in, Buffer out) {
		if (in.isEOM()) {
			out.setEOM(true);
			out.setLength(0);
			return BUFFER_PROCESSED_OK;
		}
		Object data = in.getData();
		if (!(data instanceof byte[]) || in.getLength() <= 0) {
			out.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		BufferedImage image;
		try {
			byte[] jpeg = addHuffmanTables((byte[]) data, in.getOffset(), in.getLength());
			image = ImageIO.read(new ByteArrayInputStream(jpeg));
		} catch (IOException e) {
			image = null;
		}
		if (image == null) {
			out.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = null;
		// Reuses the output buffer's array when it holds at least w * h ints, which avoids a new
		// array for every frame.
		if (out.getData() instanceof int[] && ((int[]) out.getData()).length >= w * h)
			pixels = (int[]) out.getData();
		else
			pixels = new int[w * h];
		image.getRGB(0, 0, w, h, pixels, 0, w);
		// getRGB returns ARGB with an opaque alpha byte; clearing it leaves values that match the
		// 0xRRGGBB masks.
		for (int i = 0; i < w * h; i++)
			pixels[i] &= 0xffffff;

		VideoFormat source = inputFormat;
		if (source == null && in.getFormat() instanceof VideoFormat)
			source = (VideoFormat) in.getFormat();
		if (source == null)
			source = new VideoFormat(VideoFormat.JPEG);
		RGBFormat format = outputFormat;
		Dimension size = new Dimension(w, h);
		// A set output format is kept only when its size matches the decoded frame; otherwise a
		// new one carries the source's frame rate.
		if (format == null || !size.equals(format.getSize()))
			format = createOutputFormat(source, size);

		out.setData(pixels);
		out.setFormat(format);
		out.setOffset(0);
		out.setLength(w * h);
		out.setTimeStamp(in.getTimeStamp());
		out.setDuration(in.getDuration());
		out.setSequenceNumber(in.getSequenceNumber());
		// setFlags replaces every flag, discard and EOM included, so those two are cleared after
		// it.
		out.setFlags(in.getFlags());
		out.setDiscard(false);
		out.setEOM(false);
		return BUFFER_PROCESSED_OK;
	}

	/**
	 * Returns the JPEG bytes, with a DHT segment of the standard tables put before the first SOS
	 * marker when the data defines no Huffman table of its own.
	 */
	static byte[] addHuffmanTables(byte[] data, int offset, int length) throws IOException {
		int end = offset + length;
		// Skips the two-byte start-of-image marker, then walks the segments; a byte other than
		// 0xff, or the end of the data before SOS, leaves the data unchanged.
		int i = offset + 2;
		int sos = -1;
		while (i + 4 <= end) {
			if ((data[i] & 0xff) != 0xff)
				break;
			int marker = data[i + 1] & 0xff;
			// A repeated 0xff is fill before a marker and is skipped one byte at a time.
			if (marker == 0xff) {
				i++;
				continue;
			}
			if (marker == 0xc4)
				return copy(data, offset, length);
			if (marker == 0xda) {
				sos = i;
				break;
			}
			// The length counts its own two bytes but not the marker, so a segment at i = 2 with
			// length 16 moves i to 20.
			int segmentLength = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
			i += 2 + segmentLength;
		}
		if (sos < 0)
			return copy(data, offset, length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(length + 500);
		out.write(data, offset, sos - offset);
		writeTable(out, 0x00, JPEGHuffmanTable.StdDCLuminance);
		writeTable(out, 0x10, JPEGHuffmanTable.StdACLuminance);
		writeTable(out, 0x01, JPEGHuffmanTable.StdDCChrominance);
		writeTable(out, 0x11, JPEGHuffmanTable.StdACChrominance);
		out.write(data, sos, end - sos);
		return out.toByteArray();
	}

	/**
	 * The class and id byte holds the class in its high nibble (0 DC, 1 AC) and the table number
	 * in its low one; a table of 12 values gives a length of 2 + 1 + 16 + 12 = 31.
	 */
	private static void writeTable(ByteArrayOutputStream out, int classAndId, JPEGHuffmanTable table) {
		short[] lengths = table.getLengths();
		short[] values = table.getValues();
		int segmentLength = 2 + 1 + 16 + values.length;
		out.write(0xff);
		out.write(0xc4);
		out.write(segmentLength >> 8);
		out.write(segmentLength & 0xff);
		out.write(classAndId);
		for (int i = 0; i < 16; i++)
			out.write(i < lengths.length ? lengths[i] : 0);
		for (int i = 0; i < values.length; i++)
			out.write(values[i]);
	}

	private static byte[] copy(byte[] data, int offset, int length) {
		// When the range spans the whole array, the array itself is returned rather than a copy.
		if (offset == 0 && length == data.length)
			return data;
		byte[] b = new byte[length];
		System.arraycopy(data, offset, b, 0, length);
		return b;
	}

	/**
	 * No state is held between frames, so these do nothing.
	 */
	public void open() {
	}

	public void close() {
	}

	public void reset() {
	}

	public Object[] getControls() {
		return new Object[0];
	}

	public Object getControl(String type) {
		return null;
	}
}
