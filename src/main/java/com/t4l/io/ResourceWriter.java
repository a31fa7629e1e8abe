package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the content of one resource when asked.
 */
public interface ResourceWriter {
	public void outputResource(OutputStream out) throws IOException;

	/**
	 * Whether the output may be compared with that of other resources, so identical resources
	 * are stored only once.
	 */
	public boolean isComparable();
}
