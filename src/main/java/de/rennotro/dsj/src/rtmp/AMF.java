package de.rennotro.dsj.src.rtmp;

import java.nio.charset.StandardCharsets;

/**
 * Encoders for AMF0 values, as AMFType writes them. Every number is written big-endian, and each
 * method writes into the given buffer from the given offset.
 */
public class AMF {
	/** AMF0 type markers */
	static final int NUMBER = 0x00;
	static final int BOOLEAN = 0x01;
	static final int STRING = 0x02;

	/**
	 * Writes a number: the marker 0x00 and the 8 bytes of an IEEE 754 double, given by its bits.
	 */
	public static void encodeNum(long bits, byte[] d, int off) {
		d[off] = NUMBER;
		for(int i=0; i<8; i++) {
			d[off+1+i] = (byte)(bits >>> (56 - 8*i));
		}
	}

	/**
	 * Writes a boolean: the marker 0x01 and one byte, 1 for true and 0 for false.
	 */
	public static void encodeBool(Boolean b, byte[] d, int off) {
		d[off] = BOOLEAN;
		d[off+1] = (byte)(b.booleanValue() ? 1 : 0);
	}

	/**
	 * Writes a string as a 16-bit byte count and the UTF-8 bytes. With longHeader the marker 0x02
	 * comes first; without it the string is written bare, as object keys are.
	 */
	public static void encodeString(String s, boolean longHeader, byte[] d, int off) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		if(longHeader) {
			d[off++] = STRING;
		}
		encodeShort(b.length, d, off);
		System.arraycopy(b, 0, d, off+2, b.length);
	}

	/** Writes a 32-bit integer in 4 bytes. */
	public static void encodeInt(int i, byte[] d, int off) {
		d[off] = (byte)(i >>> 24);
		d[off+1] = (byte)(i >>> 16);
		d[off+2] = (byte)(i >>> 8);
		d[off+3] = (byte)i;
	}

	/** Writes the low 16 bits of a value in 2 bytes. */
	public static void encodeShort(int s, byte[] d, int off) {
		d[off] = (byte)(s >>> 8);
		d[off+1] = (byte)s;
	}
}
