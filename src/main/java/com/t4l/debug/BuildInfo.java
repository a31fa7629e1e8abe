package com.t4l.debug;

import java.io.InputStream;
import java.util.Properties;

/**
 * The build number and build date of this copy of the program. They come
 * from the resource "buildinfo.properties" next to this class (keys
 * "build.number" and "build.date") or, failing that, from the
 * Implementation-Version of the jar's manifest. Either is null when the
 * build didn't record it.
 */
public class BuildInfo {

	public static final String buildNumber;
	public static final String buildDate;

	static {
		Properties p = new Properties();
		try {
			InputStream in = BuildInfo.class.getResourceAsStream("buildinfo.properties");
			if (in != null) {
				try {
					p.load(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			System.err.println("BuildInfo: the build information could not be read: " + e);
		}
		String number = trim(p.getProperty("build.number"));
		if (number == null) {
			Package pkg = BuildInfo.class.getPackage();
			if (pkg != null)
				number = trim(pkg.getImplementationVersion());
		}
		buildNumber = number;
		buildDate = trim(p.getProperty("build.date"));
	}

	private static String trim(String s) {
		if (s == null)
			return null;
		s = s.trim();
		return s.length() == 0 ? null : s;
	}
}
