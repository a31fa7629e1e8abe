/*
 * Wraps an 8- or 16-bit PCM AudioInputStream and multiplies each sample by a fixed factor as bytes
 * pass through read, clipping to the sample range. The static helpers decode each sample to a
 * signed int with getSample, scale it, and encode it back with setSample. getRecommendedMultiplier
 * scans a buffer for its peak to pick a factor. The format is checked at construction and again in
 * each static entry point, and the other stream operations go straight to the wrapped stream.
 */
package com.t4l.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * An AudioInputStream whose PCM samples are multiplied by a factor as they are read. Samples
 * that would overflow are clipped.
 */
public class AmplifiedAudioInputStream extends AudioInputStream {
	AudioInputStream in;
	float multiplier;

	/**
	 * The loudest sample after getRecommendedMultiplier, as a fraction of full scale.
	 */
	static final float TARGET_PEAK = 0.9f;

	public AmplifiedAudioInputStream(AudioInputStream in, float multiplier) {
		super(in, in.getFormat(), in.getFrameLength());
		checkFormat(in.getFormat());
		this.in = in;
		this.multiplier = multiplier;
	}

	public float getMultiplier() {
		return multiplier;
	}

	public int read() throws IOException {
		throw new IOException("Single bytes cannot be read from an audio stream.");
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int frameSize = getFormat().getFrameSize();
		// Whole frames only, so every sample is amplified in one piece.
		len -= len % frameSize;
		int n = in.read(b, off, len);
		if (n > 0) {
			byte[] data = b;
			// amplify works from index 0, so when off is not zero the bytes read are copied out,
			// scaled, and copied back into place.
			if (off != 0) {
				data = new byte[n];
				System.arraycopy(b, off, data, 0, n);
			}
			amplify(data, n, multiplier, getFormat());
			if (data != b) {
				System.arraycopy(data, 0, b, off, n);
			}
		}
		return n;
	}

	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}

	public void mark(int readlimit) {
		in.mark(readlimit);
	}

	public void reset() throws IOException {
		in.reset();
	}

	public boolean markSupported() {
		return in.markSupported();
	}

	static void checkFormat(AudioFormat format) {
		AudioFormat.Encoding e = format.getEncoding();
		int bits = format.getSampleSizeInBits();
		if (!(e.equals(AudioFormat.Encoding.PCM_SIGNED) || e.equals(AudioFormat.Encoding.PCM_UNSIGNED)) || !(bits == 8 || bits == 16)) {
			throw new IllegalArgumentException("Only 8- and 16-bit PCM can be amplified (" + format + ").");
		}
	}

	/**
	 * Multiplies every sample of the PCM data in place, clipping at full scale.
	 */
	public static void amplify(byte[] data, float multiplier, AudioFormat format) {
		amplify(data, data.length, multiplier, format);
	}

	static void amplify(byte[] data, int length, float multiplier, AudioFormat format) {
		checkFormat(format);
		int bytes = format.getSampleSizeInBits() / 8;
		length -= length % bytes;
		for (int i = 0; i < length; i += bytes) {
			int sample = getSample(data, i, format);
			// setSample clamps the rounded product: in 8-bit, 100 * 1.5 = 150 is stored as 127.
			setSample(data, i, Math.round(sample * multiplier), format);
		}
	}

	/**
	 * The factor that brings the loudest sample to 90% of full scale, or 1 for silence.
	 */
	public static float getRecommendedMultiplier(byte[] data, AudioFormat format) {
		checkFormat(format);
		int bytes = format.getSampleSizeInBits() / 8;
		int peak = 0;
		for (int i = 0; i + bytes <= data.length; i += bytes) {
			peak = Math.max(peak, Math.abs(getSample(data, i, format)));
		}
		if (peak == 0) {
			return 1f;
		}
		int full = format.getSampleSizeInBits() == 8 ? 127 : 32767;
		// For 16-bit audio peaking at 16384, this gives 0.9 * 32767 / 16384 ≈ 1.8.
		return TARGET_PEAK * full / peak;
	}

	/**
	 * The signed value of the sample at byte i.
	 */
	static int getSample(byte[] data, int i, AudioFormat format) {
		boolean signed = format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
		if (format.getSampleSizeInBits() == 8) {
			// Unsigned 8-bit samples are centered by subtracting 128, so byte 0x80 gives 0.
			return signed ? data[i] : (data[i] & 0xff) - 128;
		}
		int lo, hi;
		if (format.isBigEndian()) {
			hi = data[i];
			lo = data[i + 1] & 0xff;
		} else {
			lo = data[i] & 0xff;
			hi = data[i + 1];
		}
		// The high byte keeps its sign, so for signed data the shift yields the correct negative
		// value.
		int v = (hi << 8) | lo;
		if (!signed) {
			// For unsigned data the high byte is masked so it does not sign-extend, and
			// subtracting 32768 centers the value: bytes 0x80 0x00 give 0.
			v = ((hi & 0xff) << 8 | lo) - 32768;
		}
		return v;
	}

	static void setSample(byte[] data, int i, int v, AudioFormat format) {
		boolean signed = format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
		if (format.getSampleSizeInBits() == 8) {
			v = Math.max(-128, Math.min(127, v));
			data[i] = (byte) (signed ? v : v + 128);
			return;
		}
		// Clamping comes before the unsigned offset, so the stored value always fits in 16 bits.
		v = Math.max(-32768, Math.min(32767, v));
		if (!signed) {
			v += 32768;
		}
		if (format.isBigEndian()) {
			data[i] = (byte) (v >> 8);
			data[i + 1] = (byte) v;
		} else {
			data[i] = (byte) v;
			data[i + 1] = (byte) (v >> 8);
		}
	}
}
