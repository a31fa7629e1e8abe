package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.net.AuthenticatingURL;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 *  A collection of File related utility functions.
 */
public class MiscFile
{


	/**
	 * Prefers the decoded URI path, so escapes such as %20 become spaces. If the URI cannot be
	 * built, the raw file part of the URL is used as it stands.
	 */
	public static File getFile(AuthenticatingURL url) {

		File file = null;

		try {
			file = new File(url.getURI().getPath());
		} catch(Exception e) {
			// fall back to the plain file part of the URL.
			file = new File(url.getFile());
		}
		return(file);
	}

	/**
	 * Null when the URL cannot be wrapped as an AuthenticatingURL.
	 */
	public static File getFile(URL url) {
		try {
			return getFile(new AuthenticatingURL(url));
		} catch (URISyntaxException e) {
			return null;
		}
	}


	/**
	 * The result always ends with a separator, e.g. "/home/u/app/".
	 */
	public static String getCurrentDirectory() {
		String ret = "";
		File dir = new File(".");

		try {
			ret = dir.getCanonicalPath();
		} catch (IOException e1) {
			ret = dir.getAbsolutePath();
		}
		if(!ret.endsWith(File.separator))
			ret += File.separator;

		return ret;
	}

	public static File findFile(String name, PrintStream out) {
		return findFile(name, out, true, true);
	}

	/**
	 * Directory lists already reported. Each distinct list is printed in full once; later misses
	 * with the same list get a short message.
	 */
	private static Vector printedLists = new Vector();

	/**
	 * Looks for a file or directory named name in the directory of each search path entry,
	 * or that directory's parent, and so on upwards.
	 * If a file is not found null is returned.  If a PrintStream is supplied a warning is printed
	 * if the file cannot be found.
	 *
	 * @param name
	 * @param out can be left null but usually should be set to System.err.
	 * @param useJavaPath if true then we search the java class path too.
	 * @param useMedia if true look in the T4L media directory.
	 * @return the File if found otherwise null.
	 */
	public static File findFile(String name, PrintStream out, boolean useJavaPath, boolean useMedia) {

		String path = "";
		if (useJavaPath) {
			path = SystemConfiguration.getJavaClassPath();
		}

		Vector paths = new Vector();

		if (useMedia) {
			paths.add(SystemConfiguration.getT4LMediaFolder());
		}

		// Splits the class path on the platform separator, e.g. "a.jar:lib/b.jar" gives "a.jar"
		// and "lib/b.jar". The media folder, when used, is searched first.
		while (path.indexOf(File.pathSeparator) != -1) {
			String pathEntry = path.substring(0, path.indexOf(File.pathSeparator));
			paths.add(pathEntry);
			path = path.substring(pathEntry.length() + File.pathSeparator.length());
		}
		//add the rest now.
		if (path.length() > 0) {
			paths.add(path);
		}

		//search each of the paths.
		for (int i = 0; i < paths.size(); i++) {
			File file = findFile(name, (String) paths.get(i));
			if (file != null) {
				return file;
			}
		}

		if (out != null) {
			String list = "";
			for (int i = 0; i < paths.size(); i++) {
				if (i > 0)
					list += "\n";
				list += "\t" + paths.get(i);
			}

			//print the warning only if its not been printed yet.
			if (printedLists.indexOf(list) == -1) {
				printedLists.add(list);

				out.println("The file/folder named \"" + name +
							"\" was not found in any of the following directories, or their ancestors:\n" +
							list);

			} else {
				out.println("The file/folder named \"" + name + "\" was not found.");
			}
		}
		return null;
	}

	/**
	 * The last segment of each entry is treated as a file name and dropped, so "lib/b.jar"
	 * searches "lib", then each ancestor. An entry without a separator only checks name against
	 * the current directory.
	 */
	private static File findFile(String name, String path) {
		File file;

		if (path != null && path.indexOf(File.separator) != -1) {
			//strip off the filename.
			path = path.substring(0, path.lastIndexOf(File.separator));
			file = new File(path + File.separator + name);
		} else {
			path = "";
			file = new File(name);
		}

		if (file.exists()) {
			return file;
		}

		path = file.getParent();
		if (path == null)
			path = "";

		while (file != null && !file.exists()) {
			if (path.indexOf(File.separator) != -1) {
				//move up to next level and try again.
				path = path.substring(0, path.lastIndexOf(File.separator));
				file = new File(path + File.separator + name);
			} else {
				file = null;
			}
		}
		if (file == null)
			return null;
		if (!file.exists())
			return null;
		return file;
	}

	private static Pattern macBundleExtensionPattern =
			Pattern.compile(".*\\.(app|nib|pkg|mpkg|bundle|dvdproj|lproj|framework|key)$", Pattern.CASE_INSENSITIVE);

	/**
	 * Only true on Mac. Matches by extension alone and never looks inside the folder.
	 */
	public static boolean isBundle(File f) {
		if (!OSTricks.usingMac)
			return false;
		if (macBundleExtensionPattern.matcher(f.getName()).matches()) {
			return true;
		}
		return false;
	}
}
