package com.t4l.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Takes the header off a document file, leaving the ZIP archive behind it.
 * <p>
 * A document is an 8-byte header followed by a ZIP archive. The header is the ASCII text
 * "XMLZIP", the format version (the byte 1) and a line feed. It keeps a document from starting
 * with the 'P' of a bare ZIP archive, which is how the older format is told apart. A stream
 * without the header (a bare ZIP archive, or anything else) passes through unchanged.
 * <p>
 * The archive holds the document's XML in the entry "document.xml", and each resource the XML
 * refers to under its own name. Preview images ("preview.png", "large_preview.png") come first,
 * so a reader looking for them stops early.
 */
public class XMLZipInputStream extends PushbackInputStream {

	/** The header in front of the ZIP archive. */
	public static final byte[] HEADER = new byte[] { 'X', 'M', 'L', 'Z', 'I', 'P', 1, '\n' };

	private boolean checked = false;
	private boolean hadHeader = false;

	public XMLZipInputStream(InputStream in) {
		super(in, HEADER.length);
	}

	/** Whether the stream began with the header. */
	public boolean hasHeader() throws IOException {
		check();
		return hadHeader;
	}

	private void check() throws IOException {
		if (checked)
			return;
		checked = true;
		byte[] b = new byte[HEADER.length];
		int n = 0;
		while (n < b.length) {
			int k = super.read(b, n, b.length - n);
			if (k == -1)
				break;
			n += k;
		}
		boolean match = n == HEADER.length;
		for (int i = 0; match && i < n; i++) {
			if (b[i] != HEADER[i])
				match = false;
		}
		hadHeader = match;
		if (!match && n > 0)
			unread(b, 0, n);
	}

	public int read() throws IOException {
		check();
		return super.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		check();
		return super.read(b, off, len);
	}

	public long skip(long n) throws IOException {
		check();
		return super.skip(n);
	}

	public int available() throws IOException {
		check();
		return super.available();
	}
}
