package com.t4l.image;

import com.t4l.io.FileManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Reads the small JPEG thumbnail that cameras store in the EXIF block (APP1) of a JPEG file,
 * without decoding the full picture. The thumbnail is the JPEG named by the JPEGInterchangeFormat
 * (0x0201) and JPEGInterchangeFormatLength (0x0202) tags of the second IFD.
 */
public class ExifThumbnailReader {
	/** Thumbnail files already written, by the path and date of their picture. */
	private static Hashtable thumbnailFiles = new Hashtable();

	/**
	 * Returns the decoded thumbnail, or null when the file is not a JPEG or has no EXIF
	 * thumbnail.
	 */
	public static BufferedImage getThumbnail(File file) {
		if (file == null)
			return null;
		try {
			byte[] data = getThumbnailData(file);
			if (data == null)
				return null;
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a temporary JPEG file that holds only the thumbnail, or null when there is none.
	 * The same file is returned again while the picture is unchanged.
	 */
	public static File getThumbnailFile(File file) {
		if (file == null)
			return null;
		String key = file.getAbsolutePath() + "\u0000" + file.lastModified();
		File thumbnail = (File) thumbnailFiles.get(key);
		if (thumbnail != null && thumbnail.exists())
			return thumbnail;
		FileOutputStream out = null;
		try {
			byte[] data = getThumbnailData(file);
			if (data == null)
				return null;
			thumbnail = FileManager.createTempFile(null, "thumbnail", "jpg", true);
			out = new FileOutputStream(thumbnail);
			out.write(data);
			out.close();
			out = null;
			thumbnailFiles.put(key, thumbnail);
			return thumbnail;
		} catch (IOException e) {
			return null;
		} finally {
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}

	/**
	 * The bytes of the embedded thumbnail, or null.
	 */
	static byte[] getThumbnailData(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return getThumbnailData(in);
		} finally {
			in.close();
		}
	}

	static byte[] getThumbnailData(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		if (in.readUnsignedShort() != 0xFFD8)
			return null;
		while (true) {
			int marker = in.readUnsignedShort();
			// The EXIF block comes before the image data; start of scan or end of image ends the
			// search.
			if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9)
				return null;
			int length = in.readUnsignedShort() - 2;
			if (length < 0)
				return null;
			byte[] segment = new byte[length];
			in.readFully(segment);
			if (marker == 0xFFE1 && length > 14 && segment[0] == 'E' && segment[1] == 'x'
					&& segment[2] == 'i' && segment[3] == 'f' && segment[4] == 0 && segment[5] == 0) {
				return readTiffThumbnail(segment, 6);
			}
		}
	}

	/**
	 * Reads the TIFF structure that starts at base within the APP1 segment. All offsets are
	 * counted from the TIFF header.
	 */
	static byte[] readTiffThumbnail(byte[] data, int base) {
		boolean little;
		if (data[base] == 'I' && data[base + 1] == 'I') {
			little = true;
		} else if (data[base] == 'M' && data[base + 1] == 'M') {
			little = false;
		} else {
			return null;
		}
		if (read(data, base + 2, 2, little) != 42)
			return null;
		int ifd0 = (int) read(data, base + 4, 4, little);
		if (ifd0 <= 0 || base + ifd0 + 2 > data.length)
			return null;
		int count = (int) read(data, base + ifd0, 2, little);
		int next = base + ifd0 + 2 + 12 * count;
		if (next + 4 > data.length)
			return null;
		int ifd1 = (int) read(data, next, 4, little);
		if (ifd1 <= 0 || base + ifd1 + 2 > data.length)
			return null;
		count = (int) read(data, base + ifd1, 2, little);
		long offset = -1;
		long length = -1;
		for (int i = 0; i < count; i++) {
			int entry = base + ifd1 + 2 + 12 * i;
			if (entry + 12 > data.length)
				break;
			int tag = (int) read(data, entry, 2, little);
			int type = (int) read(data, entry + 2, 2, little);
			// A SHORT value sits in the first two bytes of the value field, a LONG in all four.
			long value = type == 3 ? read(data, entry + 8, 2, little) : read(data, entry + 8, 4, little);
			if (tag == 0x0201)
				offset = value;
			else if (tag == 0x0202)
				length = value;
		}
		if (offset <= 0 || length <= 0 || base + offset + length > data.length)
			return null;
		byte[] thumbnail = new byte[(int) length];
		System.arraycopy(data, (int) (base + offset), thumbnail, 0, (int) length);
		return thumbnail;
	}

	static long read(byte[] data, int pos, int size, boolean little) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			int b = data[pos + (little ? size - 1 - i : i)] & 0xff;
			value = (value << 8) | b;
		}
		return value;
	}
}
