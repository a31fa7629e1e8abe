package de.rennotro.dsj.src.rtmp;

import java.nio.charset.StandardCharsets;

/**
 * Encoders for AMF3 values, as AMFType writes them. Each method writes into the given buffer from
 * the given offset.
 */
public class AMF3 {
	/** AMF3 type markers */
	static final int DOUBLE = 0x05;
	static final int STRING = 0x06;

	/**
	 * Writes the low 29 bits of i as an AMF3 variable-length integer (U29): 7 bits in each of up to
	 * three bytes whose high bit says another byte follows, then a last byte of 8 bits when a
	 * fourth is needed. Returns the number of bytes; with a null buffer nothing is written and only
	 * that number is returned.
	 */
	public static int encodeVarLengthInt(int i, byte[] d, int off) {
		int v = i & 0x1fffffff;
		int len;
		if(v < 0x80) {
			len = 1;
		} else if(v < 0x4000) {
			len = 2;
		} else if(v < 0x200000) {
			len = 3;
		} else {
			len = 4;
		}
		if(d == null) {
			return len;
		}
		if(len == 4) {
			d[off] = (byte)(0x80 | (v >>> 22));
			d[off+1] = (byte)(0x80 | ((v >>> 15) & 0x7f));
			d[off+2] = (byte)(0x80 | ((v >>> 8) & 0x7f));
			d[off+3] = (byte)v;
		} else {
			for(int k=0; k<len; k++) {
				int bits = (v >>> (7 * (len - 1 - k))) & 0x7f;
				d[off+k] = (byte)(k < len-1 ? (0x80 | bits) : bits);
			}
		}
		return len;
	}

	/**
	 * Writes a double: the marker 0x05 and the 8 big-endian bytes of an IEEE 754 double, given by
	 * its bits.
	 */
	public static void encodeDouble(long bits, byte[] d, int off) {
		d[off] = DOUBLE;
		for(int k=0; k<8; k++) {
			d[off+1+k] = (byte)(bits >>> (56 - 8*k));
		}
	}

	/**
	 * Writes a string by value: the U29 header (byte count shifted left by one, low bit set) and the
	 * UTF-8 bytes, with the marker 0x06 first when marker is true. Below 8192 bytes the header is
	 * always written in the two-byte U29 form, which AMF3 readers decode like the short form; this
	 * is the length AMFType reserves.
	 */
	public static void encodeString(String s, boolean marker, byte[] d, int off) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		if(marker) {
			d[off++] = STRING;
		}
		int header = (b.length << 1) | 1;
		if(header < 0x4000) {
			d[off++] = (byte)(0x80 | (header >>> 7));
			d[off++] = (byte)(header & 0x7f);
		} else {
			off += encodeVarLengthInt(header, d, off);
		}
		System.arraycopy(b, 0, d, off, b.length);
	}
}
