package com.t4l.xml;

import java.io.Serializable;

/**
 * One attribute of an XML tag: its name and its (unescaped) value.
 */
public class XMLAttribute implements Serializable {
	private static final long serialVersionUID = 1L;

	String name;
	String value;

	public XMLAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/** The value of the attribute. */
	public String getAttribute() {
		return value;
	}

	public String toString() {
		return name + "=\"" + XMLUtils.escape(value) + "\"";
	}
}
