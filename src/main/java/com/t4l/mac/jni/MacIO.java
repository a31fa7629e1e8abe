package com.t4l.mac.jni;

import java.io.File;

/**
 * Mac file system access through JNI: Finder aliases. The native library
 * "MacIO" is loaded when the class initializes; callers reach this class only
 * on a Mac (OSTricks.usingMac).
 */
public class MacIO {
	static {
		// As with WinJNI, a failed load propagates, and later use of the class fails with
		// NoClassDefFoundError.
		System.loadLibrary("MacIO");
	}

	/**
	 * Returns true if the file is a Finder alias.
	 */
	public static boolean isAlias(File file) {
		return isAlias(file.getAbsolutePath());
	}

	private static native boolean isAlias(String path);

	/**
	 * Returns the file a Finder alias points to, or the file itself if it is
	 * not an alias or the alias can't be resolved.
	 */
	public static File resolveAlias(File file) {
		String path = resolveAlias(file.getAbsolutePath());
		if (path == null)
			return file;
		return new File(path);
	}

	private static native String resolveAlias(String path);
}
