package com.t4l.xml;

import com.t4l.io.TempFileResourceManager;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Holds a value that can't be serialized as its XML text (one element, as XMLUtils.encode writes
 * it), together with the resources that the text refers to. Serializing the shell keeps both.
 */
public class XMLShell implements Serializable {
	private static final long serialVersionUID = 1L;

	String text;
	TempFileResourceManager resources;

	public XMLShell(String text, TempFileResourceManager resources) {
		this.text = text;
		this.resources = resources;
	}

	/** The XML text of the value. */
	public String getText() {
		return text;
	}

	/** The resources that the text refers to, by name. */
	public Hashtable getTable() {
		return resources == null ? new Hashtable() : resources.getTable();
	}

	/** The value that the text describes. */
	public Object decode() {
		String s = text.trim();
		String type = s.substring(s.indexOf('<') + 1, s.indexOf('>'));
		String body = s.substring(s.indexOf('>') + 1, s.lastIndexOf("</"));
		return XMLUtils.decode(type, body, getTable());
	}
}
