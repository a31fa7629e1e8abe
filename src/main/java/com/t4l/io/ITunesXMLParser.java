package com.t4l.io;

import com.t4l.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses the iTunes library XML. The binary &lt;data&gt; values (the rules of smart playlists)
 * are not read; only their presence is kept, which tells a smart playlist apart.
 */
public class ITunesXMLParser extends XMLParser {
	public ITunesXMLParser(InputStream in) throws IOException {
		super(in);
	}

	protected boolean isTextKept(String tagName) {
		return !tagName.equals("data");
	}
}
