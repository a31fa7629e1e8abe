/*
 * Implements HTMLExporter for the tests: exportHTML first registers the page's picture bytes with
 * the ResourceManager under the suggested name picture.png.
 */
package com.t4l.html;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A page for the publishing tests: its body is one paragraph and one picture resource.
 */
public class TestPage implements HTMLExporter {

	final String name;
	final byte[] picture;

	public TestPage(String name, byte[] picture) {
		this.name = name;
		this.picture = picture;
	}

	public String getName() {
		return name;
	}

	public void exportHTML(BufferedWriter out, String indent, ResourceManager rm, StyleSheetManager styleSheet, Dimension scale) throws IOException {
		String src = rm.addUniqueResource("picture.png", new ResourceWriter() {
			public void outputResource(OutputStream o) throws IOException {
				o.write(picture);
			}

			public boolean isComparable() {
				return true;
			}
		});
		// The img tag uses the source path that addUniqueResource returned, which may differ from
		// the suggested name when another page already took it; the name is HTML-encoded inside
		// the paragraph.
		out.write(indent + "<p>" + HTMLUtils.encode(name) + "</p><img src=\"" + src + "\">");
	}
}
