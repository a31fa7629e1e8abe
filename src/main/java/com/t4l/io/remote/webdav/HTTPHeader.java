package com.t4l.io.remote.webdav;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The request line and header fields of an HTTP/1.1 request. toString gives the text to send,
 * ending with the blank line that comes before a body. Fields keep the order they were first put
 * in.
 */
public class HTTPHeader {

	static final String lf = "\r\n";

	String method;
	String path;
	Vector keys = new Vector();
	Hashtable values = new Hashtable();

	public HTTPHeader(String method, String path) {
		this.method = method;
		this.path = path;
	}

	/**
	 * Sets a field, replacing any earlier value for the same name.
	 */
	public void put(String key, String value) {
		if (!values.containsKey(key)) {
			keys.add(key);
		}
		values.put(key, value == null ? "" : value);
	}

	public String get(String key) {
		return (String) values.get(key);
	}

	public void remove(String key) {
		keys.remove(key);
		values.remove(key);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(method).append(" ").append(encodePath(path)).append(" HTTP/1.1").append(lf);
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.get(i);
			sb.append(key).append(": ").append(values.get(key)).append(lf);
		}
		sb.append(lf);
		return sb.toString();
	}

	/**
	 * Escapes the characters that may not stand in a request path as %XX (UTF-8).
	 */
	static String encodePath(String p) {
		StringBuffer sb = new StringBuffer();
		byte[] b;
		try {
			b = p.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			b = p.getBytes();
		}
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "/-_.~!$&'()*+,;=:@%".indexOf(c) != -1) {
				sb.append((char) c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
					.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
			}
		}
		return sb.toString();
	}
}
