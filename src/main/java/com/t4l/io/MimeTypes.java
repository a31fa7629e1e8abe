/*
 * Maps a file name to a MIME type by looking up its lower-cased suffix in a fixed table filled
 * once when the class loads; unknown or missing suffixes give DEFAULT_TYPE.
 */
package com.t4l.io;

import java.io.File;
import java.util.Hashtable;

/**
 * Gives the MIME type of a file by its suffix.
 */
public class MimeTypes {

	/** The type of files whose suffix is not known. */
	public static final String DEFAULT_TYPE = "application/octet-stream";

	/**
	 * Keys are lower-case suffixes without the dot, and the table is only read after the static
	 * block has filled it.
	 */
	private static final Hashtable types = new Hashtable();

	static {
		String[][] t = new String[][] {
			{ "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "jpe", "image/jpeg" },
			{ "gif", "image/gif" }, { "bmp", "image/bmp" }, { "tif", "image/tiff" }, { "tiff", "image/tiff" },
			{ "psd", "image/vnd.adobe.photoshop" }, { "pct", "image/pict" }, { "pict", "image/pict" }, { "ico", "image/x-icon" },
			{ "svg", "image/svg+xml" }, { "wmf", "image/x-wmf" }, { "emf", "image/x-emf" },
			{ "wav", "audio/x-wav" }, { "aif", "audio/x-aiff" }, { "aiff", "audio/x-aiff" }, { "au", "audio/basic" },
			{ "mp3", "audio/mpeg" }, { "m4a", "audio/mp4" }, { "m4p", "audio/mp4" }, { "mid", "audio/midi" }, { "midi", "audio/midi" },
			{ "wma", "audio/x-ms-wma" },
			{ "mov", "video/quicktime" }, { "qt", "video/quicktime" }, { "mp4", "video/mp4" }, { "m4v", "video/x-m4v" },
			{ "mpg", "video/mpeg" }, { "mpeg", "video/mpeg" }, { "avi", "video/x-msvideo" }, { "wmv", "video/x-ms-wmv" },
			{ "dv", "video/x-dv" }, { "flv", "video/x-flv" }, { "swf", "application/x-shockwave-flash" },
			{ "txt", "text/plain" }, { "text", "text/plain" }, { "rtf", "text/rtf" }, { "htm", "text/html" }, { "html", "text/html" },
			{ "css", "text/css" }, { "js", "text/javascript" }, { "xml", "text/xml" }, { "csv", "text/csv" },
			{ "pdf", "application/pdf" }, { "zip", "application/zip" }, { "jar", "application/java-archive" },
			{ "doc", "application/msword" }, { "xls", "application/vnd.ms-excel" }, { "ppt", "application/vnd.ms-powerpoint" },
		};
		for (int i = 0; i < t.length; i++)
			types.put(t[i][0], t[i][1]);
	}

	public static String getMimeType(File file) {
		return getMimeType(file.getName());
	}

	/**
	 * @param name a file name or path (the part after the last dot counts), or a bare suffix
	 */
	public static String getMimeType(String name) {
		if (name == null)
			return DEFAULT_TYPE;
		// Everything from the first question mark on is dropped, so a URL such as "pic.png?size=2"
		// still gives image/png.
		int q = name.indexOf('?');
		if (q != -1)
			name = name.substring(0, q);
		// With no dot, lastIndexOf gives -1 and the whole name is taken as the suffix, so a bare
		// "PNG" gives image/png; a name ending in a dot gives an empty suffix and the default
		// type. A dot in a folder name also counts: "a.b/readme" yields the suffix "b/readme",
		// which is unknown.
		String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = (String) types.get(suffix);
		return type == null ? DEFAULT_TYPE : type;
	}
}
