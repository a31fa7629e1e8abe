package com.t4l.io;

import com.t4l.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses iPhoto's AlbumData.xml. Binary &lt;data&gt; values are not read; IPhotoUtilities keeps
 * only text values.
 */
public class IPhotoXMLParser extends XMLParser {
	public IPhotoXMLParser(InputStream in) throws IOException {
		super(in);
	}

	protected boolean isTextKept(String tagName) {
		return !tagName.equals("data");
	}
}
