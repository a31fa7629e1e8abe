package com.t4l.html;

import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * An OutputStream that keeps nothing: it only counts the bytes written and their CRC-32, so that
 * two resources can be compared without storing them.
 */
public class CRCFakeOutputStream extends OutputStream {

	CRC32 crc = new CRC32();
	long length = 0;

	public void write(int b) {
		crc.update(b);
		length++;
	}

	public void write(byte[] b, int off, int len) {
		crc.update(b, off, len);
		length += len;
	}

	/**
	 * The number of bytes written.
	 */
	public int size() {
		return (int) length;
	}

	public long getLength() {
		return length;
	}

	/**
	 * The CRC-32 of the bytes written.
	 */
	public long getChecksum() {
		return crc.getValue();
	}

	public void close() {
	}
}
