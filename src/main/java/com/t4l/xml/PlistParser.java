package com.t4l.xml;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.TimeZone;

/**
 * Turns a parsed property list (the XML form: &lt;plist&gt; holding a &lt;dict&gt;) into Java
 * objects: a dict becomes a Map (the kind that createDictionary makes), an array an ArrayList,
 * string and key a String, integer a Long, real a Double, true and false a Boolean, date a
 * Date and data a byte[].
 */
public abstract class PlistParser {

	/** The map that a dict is read into. */
	protected abstract Map createDictionary();

	/**
	 * Reads the top-level dictionary of the property list.
	 */
	public Map plistFromData(XMLParser parser) throws IOException {
		XMLTag root = parser.getTags();
		XMLTag plist = root.getTag("plist");
		XMLTag top = plist != null ? plist : root;
		if (top.getTagCount() == 0)
			throw new IOException("The property list is empty.");
		Object obj = parse(top.getTag(0));
		if (!(obj instanceof Map))
			throw new IOException("The property list does not hold a dictionary.");
		return (Map) obj;
	}

	/**
	 * Reads one value of the property list.
	 */
	protected Object parse(XMLTag tag) throws IOException {
		String type = tag.getName();
		String value = tag.getValue();
		if (type.equals("dict")) {
			Map map = createDictionary();
			for (int i = 0; i < tag.getTagCount(); i++) {
				XMLTag t = tag.getTag(i);
				if (!t.getName().equals("key"))
					throw new IOException("Expected a <key> in the dictionary, found <" + t.getName() + ">.");
				String key = t.getValue() == null ? "" : t.getValue();
				i++;
				if (i >= tag.getTagCount())
					throw new IOException("The key \"" + key + "\" has no value.");
				Object v = parse(tag.getTag(i));
				if (v != null)
					map.put(key, v);
			}
			return map;
		} else if (type.equals("array")) {
			ArrayList list = new ArrayList(tag.getTagCount());
			for (int i = 0; i < tag.getTagCount(); i++)
				list.add(parse(tag.getTag(i)));
			return list;
		} else if (type.equals("string") || type.equals("key")) {
			return value == null ? "" : value;
		} else if (type.equals("integer")) {
			return Long.valueOf(value.trim());
		} else if (type.equals("real")) {
			return Double.valueOf(value.trim());
		} else if (type.equals("true")) {
			return Boolean.TRUE;
		} else if (type.equals("false")) {
			return Boolean.FALSE;
		} else if (type.equals("date")) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(value.trim());
			} catch (ParseException e) {
				throw new IOException("Bad date \"" + value + "\"");
			}
		} else if (type.equals("data")) {
			return value == null ? new byte[0] : Base64.getMimeDecoder().decode(value.trim());
		}
		throw new IOException("Unknown property list type <" + type + ">.");
	}
}
