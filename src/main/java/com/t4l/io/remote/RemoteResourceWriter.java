package com.t4l.io.remote;

import com.t4l.io.ResourceWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a ResourceWriter for remote publishing. A required resource is uploaded on every
 * publish, even when the copy on the server looks unchanged.
 */
public class RemoteResourceWriter implements ResourceWriter {

	ResourceWriter writer;
	boolean required;

	public RemoteResourceWriter(ResourceWriter writer, boolean required) {
		this.writer = writer;
		this.required = required;
	}

	public boolean isRequiredResource() {
		return required;
	}

	public void outputResource(OutputStream out) throws IOException {
		writer.outputResource(out);
	}

	public boolean isComparable() {
		return writer.isComparable();
	}
}
