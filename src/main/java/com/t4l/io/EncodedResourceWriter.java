package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A ResourceWriter whose content is expensive to produce (an image that is rendered and
 * encoded). While caching is active the content is encoded once and the same bytes are written
 * each time the resource is asked for, for example once to compare it and once to store it.
 */
public abstract class EncodedResourceWriter implements ResourceWriter {
	private boolean cachingActive = false;
	private byte[] cache;

	/** Writes the content. */
	public abstract void encodeResource(OutputStream out) throws IOException;

	public synchronized void setCachingActive(boolean b) {
		cachingActive = b;
		if (!b)
			cache = null;
	}

	public synchronized boolean isCachingActive() {
		return cachingActive;
	}

	public synchronized void outputResource(OutputStream out) throws IOException {
		if (!cachingActive) {
			encodeResource(out);
			return;
		}
		if (cache == null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			encodeResource(bytes);
			cache = bytes.toByteArray();
		}
		out.write(cache);
	}

	public boolean isComparable() {
		return true;
	}
}
