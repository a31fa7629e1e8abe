package com.t4l;

import com.t4l.io.BetterFile;
import com.t4l.io.MiscFile;
import com.t4l.util.win32.registry.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * SystemConfiguration is a collection of static methods to obtain useful system
 * information in a convenient, uniform way.
 */
public class SystemConfiguration {
	// Java version
	private static float javaVersion = -1;

	/** Holds the settings loaded from the initialization file. */
	private static Properties defaultProperties;

	/** Holds the path to the non-roaming preferences folder. */
	public static String nonRoamingPreferencesFolder;

	/** Holds the path to the roaming preferences folder. */
	public static String roamingPreferencesFolder;

	/** Holds the path to the shared media folder. */
	public static String mediaDirectory;

	/** Holds the path to the user's home folder. */
	public static String home;

	/** Holds the path to the user's desktop folder. */
	public static String desktop;

	/** Holds the path to the user's My Documents folder. */
	public static String mydocuments;

	/** Holds the path to the user's My Music folder. */
	public static String mymusic;

	/** Holds the path to the user's My Pictures folder. */
	public static String mypictures;

	/** Holds the path to the user's My Recent Documents folder. */
	public static String myrecentdocuments;

	/** Holds the path to the user's My Videos folder. */
	public static String myvideos;

	/** Holds the path to the user's My Activities folder. */
	public static String myactivities;

	// Paths and timings gathered during static initialization
	public static String initInfo = "";

	// initialize the static fields
	static {
		long s = System.currentTimeMillis();
		// This must run first: getPath writes every path it resolves into defaultProperties, so a
		// null here would throw on the first path lookup. makeDefaultProperties never returns
		// null; it falls back to an empty Properties.
		defaultProperties = makeDefaultProperties(null);
		long t1 = System.currentTimeMillis() - s;

		s = System.currentTimeMillis();
		nonRoamingPreferencesFolder = makeNonRoamingPreferencesPath();
		long t2 = System.currentTimeMillis() - s;

		s = System.currentTimeMillis();
		roamingPreferencesFolder = makeRoamingPreferencesPath();
		long t3 = System.currentTimeMillis() - s;

		s = System.currentTimeMillis();
		mediaDirectory = getT4LMediaFolder();
		long t4 = System.currentTimeMillis() - s;

		s = System.currentTimeMillis();
		home = getUserHomePath();
		long t5 = System.currentTimeMillis() - s;

		s = System.currentTimeMillis();
		desktop = getDesktopPath();
		long t6 = System.currentTimeMillis() - s;

		s = System.currentTimeMillis();
		// Documents must be resolved before music, pictures, videos and activities. Those getters
		// call getMyDocumentsPath, which then returns the value stored under "user.documents"
		// instead of resolving it again.
		mydocuments = getMyDocumentsPath();
		long t7 = System.currentTimeMillis() - s;

		s = System.currentTimeMillis();
		mymusic = getMyMusicPath();
		long t8 = System.currentTimeMillis() - s;

		s = System.currentTimeMillis();
		mypictures = getMyPicturesPath();
		long t9 = System.currentTimeMillis() - s;

		s = System.currentTimeMillis();
		myrecentdocuments = getMyRecentDocumentsPath();
		long t10 = System.currentTimeMillis() - s;

		s = System.currentTimeMillis();
		myvideos = getMyVideosPath();
		long t11 = System.currentTimeMillis() - s;

		s = System.currentTimeMillis();
		myactivities = getMyActivitiesPath();
		long t12 = System.currentTimeMillis() - s;
		// Each figure is the elapsed milliseconds of one step above, listed next to the value it
		// produced.
		initInfo =
			"System Configuration:\n"
				+ "  defaultProperties: "
				+ t1
				+ "ms\n"
				+ "  nonRoamingPreferencesFolder=\""
				+ nonRoamingPreferencesFolder
				+ "\": "
				+ t2
				+ "ms\n"
				+ "  roamingPreferencesFolder=\""
				+ roamingPreferencesFolder
				+ "\": "
				+ t3
				+ "ms\n"
				+ "  mediaDirectory=\""
				+ mediaDirectory
				+ "\": "
				+ t4
				+ "ms\n"
				+ "  home=\""
				+ home
				+ "\": "
				+ t5
				+ "ms\n"
				+ "  desktop=\""
				+ desktop
				+ "\": "
				+ t6
				+ "ms\n"
				+ "  mydocuments=\""
				+ mydocuments
				+ "\": "
				+ t7
				+ "ms\n"
				+ "  mymusic=\""
				+ mymusic
				+ "\": "
				+ t8
				+ "ms\n"
				+ "  mypictures=\""
				+ mypictures
				+ "\": "
				+ t9
				+ "ms\n"
				+ "  myrecentdocuments=\""
				+ myrecentdocuments
				+ "\": "
				+ t10
				+ "ms\n"
				+ "  myvideos=\""
				+ myvideos
				+ "\": "
				+ t11
				+ "ms\n"
				+ "  myactivities=\""
				+ myactivities
				+ "\": "
				+ t12
				+ "ms";
	}

	/**
	 * Makes a reasonable attempt to find an application in the operating system
	 * that has a matching name.
	 * @param applicationName
	 *          the name of the application
	 * @return a full path to the application if found, otherwise null
	 */
	public static String getApplicationPath(String applicationName) {
		String ret = getDefaultProperty(applicationName + ".home");
		if (ret == null) {
			// Without a "<name>.home" entry the location is built per platform. For example, "Foo"
			// on a Mac gives "/Applications/Foo/Foo.app". An unrecognised platform throws only
			// when no entry was found.
			if (OSTricks.usingMac)
				ret = "/Applications/" + applicationName + "/" + applicationName + ".app";
			else if (OSTricks.usingWindows) {
				ret = Registry.getAppValue(applicationName, -1, Registry.VALUE_INSTALL_LOC);
				// The install location may name either the folder or the executable itself. ".exe"
				// is appended only in the first case.
				if (ret != null && !ret.endsWith(applicationName + ".exe"))
					ret += File.separator + applicationName + ".exe";
			} else if (OSTricks.usingLinux ) {
			    ret = "/usr/lib/tech4learning/"+applicationName.toLowerCase()+"/"+applicationName;				
			} 
			else
				throw new RuntimeException(
					"getApplicationPath: Unsupported operating system.");
		}
		// The candidate is returned only if it exists and can be read. This includes a path
		// supplied by the initialization file.
		if (ret != null) {
			File f = new BetterFile(ret);
			if (f.exists() && f.canRead())
				return ret;
		}

		return null;
	}

	/**
	 * Utility method to query the system properties returned by
	 * makeDefaultProperties method.
	 * @param key
	 *          system property variable to obtain
	 * @return the system property value or null if not found
	 */
	public static String getDefaultProperty(String key) {
		if (defaultProperties == null)
			return null;

		return defaultProperties.getProperty(key);
	}

	/**
	 * Returns all default properties that start with the keyPrefix.
	 * 
	 * @param keyPrefix The common prefix of the properties key names to search for.
	 * @return A Properties object with the matching properties (possibly empty),
	 * or null if no default properties are loaded.
	 */
	public static Properties getDefaultFamily(String keyPrefix) {
		if(defaultProperties == null){
			return null;
		}
		// Only entries loaded into defaultProperties are scanned. The copy is empty when no key
		// matches, and an empty prefix copies every entry.
		Enumeration e = defaultProperties.keys();
		Properties p = new Properties();
		while(e.hasMoreElements()){
			String s = (String)e.nextElement();
			if(s.startsWith(keyPrefix)){
				p.put(s, defaultProperties.getProperty(s));
			}
		}
		return p;
	}
	
	/**
	 * Attempts to return the path to the current user's desktop path.
	 * <ul>
	 * <li> <em>Standard)</em> user.home/Desktop </li>
	 * <li> <em>Windows)</em>: the registry shell folder, e.g.
	 * C:/Documents and Settings/&lt;user&gt;/Desktop </li>
	 * </ul>
	 * @return an operating system specific desktop path for the current user
	 */
	public static String getDesktopPath() {
		return getPath("user.desktop", Registry.VALUE_DESKTOP, getUserHomePath(), "Desktop", null, null);
	}

	/**
	 * Returns the value of this system's file.separator.
	 * @return the system file.separator value
	 */
	public static String getFileSeparator() {
		return System.getProperty("file.separator");
	}

	/**
	 * Returns the classpath setting for this system.
	 * @return the system java.class.path value
	 */
	public static String getJavaClassPath() {
		return System.getProperty("java.class.path");
	}

	/**
	 * Obtains the java version supported on this system. Use this when you need a
	 * precise version control approach to deploying applications.
	 * @return a normalized float representation of the value returned from
	 *         <code>System.getProperty("java.version");</code>.
	 */
	public static float getJavaVersion() {
		// Only a positive parsed value is cached. After a parse failure the property is read and
		// parsed again on the next call.
		if (javaVersion > 0)
			return javaVersion;
		String s = getJavaVersionString();
		int i = s.indexOf(".");
		// Keeps only the first two components, for example "1.8.0_292" becomes "1.8" and then
		// 1.8f. A string with one dot or none is parsed whole, so "21" gives 21.0f.
		if (s.indexOf(".", i + 1) != -1)
			s = s.substring(0, s.indexOf(".", i + 1));
		try {
			javaVersion = Float.parseFloat(s);
			return javaVersion;
		} catch (NumberFormatException e) {
			return -1.0f;
		}
	}

	/**
	 * Returns the value of the system java.version property.
	 * @return java.version property value
	 */
	public static String getJavaVersionString() {
		return System.getProperty("java.version");
	}

	/**
	 * Returns the value of this system's line.separator.
	 * @return the system line.separator value
	 */
	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/**
	 * Attempts to return the path to the current user's Documents folder.
	 * <ul>
	 * <li> <em>Standard)</em> user.home/Documents</li>
	 * <li> <em>Windows) </em>: the registry shell folder, otherwise
	 * user.home/My Documents </li>
	 * </ul>
	 * @return an operating system specific Documents path for the current user
	 */
	public static String getMyDocumentsPath() {
		return getPath("user.documents", Registry.VALUE_PERSONAL, getUserHomePath(), "Documents", getUserHomePath(), "My Documents");
	}

	/**
	 * Attempts to return the path to the current user's My Music folder.
	 * <ul>
	 * <li> <em>Windows)</em>: the registry shell folder, otherwise
	 * the Documents folder's My Music </li>
	 * </ul>
	 */
	public static String getMyMusicPath() {
		// Outside Windows, with no "user.music" entry, this is null, because no default parent is
		// given.
		return getPath("user.music", Registry.VALUE_MYMUSIC, null, null, getMyDocumentsPath(), "My Music");
	}

	/**
	 * Attempts to return the path to the current user's Pictures folder.
	 * <ul>
	 * <li> <em>Standard)</em> user.home/Pictures </li>
	 * <li> <em>Windows)</em>: the registry shell folder, otherwise
	 * the Documents folder's My Pictures </li>
	 * </ul>
	 * @return an operating system specific pictures path for the current user
	 */
	public static String getMyPicturesPath() {
		return getPath("user.pictures", Registry.VALUE_MYPICTURES, getUserHomePath(), "Pictures", getMyDocumentsPath(), "My Pictures");
	}

	/**
	 * Attempts to return the path to the current user's My Recent Documents
	 * folder.
	 * <ul>
	 * <li> <em>Windows</em>: the registry shell folder, otherwise user.home/Recent </li>
	 * </ul>
	 */
	private static String getMyRecentDocumentsPath() {
		// Outside Windows, with no "user.recentdocuments" entry, this is null.
		return getPath("user.recentdocuments", Registry.VALUE_RECENT, null, null, getUserHomePath(), "Recent");
	}


	/**
	 * Attempts to return the path to the current user's Movies folder.
	 * <ul>
	 * <li> <em>Standard)</em>: user.home/Movies </li>
	 * <li> <em>Windows)</em>: the registry shell folder, otherwise
	 * the Documents folder's My Videos </li>
	 * </ul>
	 */
	private static String getMyVideosPath() {
		return getPath("user.videos", Registry.VALUE_MYVIDEOS, getUserHomePath(), "Movies", getMyDocumentsPath(), "My Videos");
	}

	/**
	 * Attempts to return the path to the current user's My Activities folder.
	 * <ul>
	 * <li> <em>Standard)</em> the Documents folder's My Activities
	 * </ul>
	 */
	private static String getMyActivitiesPath() {
		// No registry key is given, so on every platform this resolves to the Documents folder
		// plus "My Activities".
		return getPath("user.activities", null, getMyDocumentsPath(), "My Activities", null, null);
	}

	/**
	 * Returns the version for this operating system.
	 * @return as described in the System.getProperty("os.version") call
	 */
	public static String getOSVersion() {
		return System.getProperty("os.version");
	}

	/**
	 * Utility method to do the work of retrieving the various operating system
	 * system specific paths for a given resource. Note that the order of
	 * precedence in the determining the path is: (1) preferences file, (2)
	 * registry (Windows only), (3) user default, (4) windows default. Once the
	 * path for that resource is found it is stored into the defaultProperties
	 * object!
	 * @param preferencesKey
	 *          key to find in the preferences file
	 * @param registryKey
	 *          registry key to obtain from the Windows registry
	 * @param defaultParentFolder
	 *          preferred path for the resource
	 * @param defaultSubfolder
	 *          preferred subfolder to add to the parent path for the resource
	 * @param windowsParentFolder
	 *          parent path for the resource on the Windows platform
	 * @param windowsSubfolder
	 *          subfolder to add to the parent path for the resource on the
	 *          Windows platform
	 * @return the full path for the resource that matches this user on this system
	 *         as best as can be surmised
	 */
	private static String getPath(String preferencesKey,
			String registryKey,
			String defaultParentFolder,
			String defaultSubfolder,
			String windowsParentFolder,
			String windowsSubfolder) {
		// first set the value to the default preferences key
		String value = getDefaultProperty(preferencesKey);
		// if not found then check the windows registry if there is a key
		if (value == null && OSTricks.usingWindows && registryKey != null) {
			value = Registry.getShellFolder(registryKey);
			// An empty registry value counts as missing, so the folder-building defaults below
			// still apply.
			if (value != null && value.length() == 0)
				value = null;
		}

		// if still not found then use the default parent sub folder strategy
		// use both defaultParentFolder and windowsParentFolder
		if (value == null) {
			if (defaultParentFolder != null && defaultSubfolder != null)
				value =
					defaultParentFolder
						+ (defaultParentFolder.endsWith(File.separator) ? "" : File.separator)
						+ defaultSubfolder;
			// On Windows this assignment replaces the default built above whenever both parent and
			// subfolder are given. For example, Documents becomes home + "My Documents" rather
			// than home + "Documents".
			if (OSTricks.usingWindows && windowsParentFolder != null && windowsSubfolder != null)
				value =
					windowsParentFolder
						+ (windowsParentFolder.endsWith(File.separator) ? "" : File.separator)
						+ windowsSubfolder;
		}

		value = guaranteeDirectoryPath(value);
		if (value != null) {
			// Each resolved path is stored under its preferences key, so later calls return it
			// from getDefaultProperty without consulting the registry again. The key must not be
			// null, since Properties rejects null keys. A null result is not stored, so that
			// lookup is repeated on every call.
			defaultProperties.setProperty(preferencesKey, value);
		}

		return value;
	}

	/**
	 * Returns the value of this system's path.separator.
	 * @return the system path.separator value
	 */
	public static String getPathSeparator() {
		return System.getProperty("path.separator");
	}

	/**
	 * Utility method to query the properties returned by the static
	 * makeDefaultProperties method. If the property is not found in that
	 * resource then the system is queried by the key and the value is
	 * returned. Returns NULL if the key is not found.
	 * @param key
	 *          system property variable to obtain
	 * @return the system property value or null if not found
	 */
	private static String getSystemProperty(String key) {
		// first look in the preferences resource setting
		String defaultProperty = getDefaultProperty(key);
		// A value from the initialization file overrides the JVM property. For example, a
		// "user.home" entry there changes every home-based path.
		if (defaultProperty != null)
			return defaultProperty;
		// next search the system properties
		return System.getProperty(key);
	}

	/**
	 * Returns the absolute path name of the media folder appropriate for this
	 * user and system with a trailing file separator!
	 */
	public static String getT4LMediaFolder() {
		String mediaLocation = getDefaultProperty("media.home");

		if (mediaLocation == null) {
			if (OSTricks.usingWindows)
				mediaLocation = Registry.getT4LMediaFolder();
			else if (OSTricks.usingMac)
				mediaLocation = "/Library/Application Support/Tech4Learning/Shared/";
			else if (OSTricks.usingLinux) {
				mediaLocation = "/usr/lib/tech4learning/shared/";
			}
			// Only platform defaults are checked with sift. A "media.home" value from the
			// initialization file is used as given.
			mediaLocation = sift(mediaLocation, "Shared");
		}

		return guaranteeDirectoryPath(mediaLocation);
	}

	/**
	 * Utility method simply takes a folder name as a final attempt to locate a
	 * directory if the given one does not exist.
	 */
	private static String sift(String originalValue, String name) {
		if (originalValue == null)
			return originalValue;

		File file = new BetterFile(originalValue);
		// The folder-name search runs only when the given path is missing or is not a directory.
		// The exact name is tried first, then its lower-case form. If neither is found, the
		// original value is returned unchanged.
		if (!file.exists() || !file.isDirectory()) {
			File file2 = MiscFile.findFile(name, null, true, false);
			if (file2 != null)
				return file2.getAbsolutePath();
			// sift for the lowercase val.
			file2 = MiscFile.findFile(name.toLowerCase(), null, true, false);
			if (file2 != null)
				return file2.getAbsolutePath();
		}

		return originalValue;
	}

	/**
	 * Returns a path designated for placing temporary files.
	 * @return the path to a place to deposit temporary files
	 */
	public static String getTempDirectoryPath() {
		return guaranteeDirectoryPath(getSystemProperty("java.io.tmpdir"));
	}

	/**
	 * Returns user the home directory with a trailing file separator!
	 * <ul>
	 * <li> <em>Standard)</em> user.home</li>
	 * <li> <em>Mac OS)</em> user.home - usually /Users/&lt;user&gt;</li>
	 * <li> <em>Windows)</em> user.home - usually C:/Documents and
	 * Settings/&lt;user&gt;</li>
	 * </ul>
	 * @return the user's home directory path
	 */
	public static String getUserHomePath() {
		return guaranteeDirectoryPath(getSystemProperty("user.home"));
	}

	/**
	 * Returns the name of the current user.
	 * @return the value for user.name
	 */
	public static String getUserName() {
		return getSystemProperty("user.name");
	}

	/**
	 * Returns the current working directory for this user.
	 * @return current directory that we are executing in
	 */
	public static String getUserWorkingDirectory() {
		return guaranteeDirectoryPath(getSystemProperty("user.dir"));
	}

	/**
	 * Utility method to return a file path correctly ending with a file
	 * separator.
	 * @param incoming
	 *          file path to check
	 * @return the file path guaranteed to end in a file separator
	 */
	private static String guaranteeDirectoryPath(String incoming) {
		// A null path stays null, and a path that already ends in the separator is not doubled.
		// For example, "/home/u" becomes "/home/u/".
		if (incoming == null || incoming.endsWith(File.separator)) {
			return incoming;
		} else
			return incoming + File.separator;
	}

	/**
	 * Utility method to read the "Tech4Learning.ini" file, if one can be found
	 * and read.
	 * @param output
	 *          stream to report the loaded settings to, or null
	 * @return the loaded settings, or an empty Properties object if none
	 */
	public static Properties makeDefaultProperties(PrintStream output) {
		try {
			String initializationFileName = "Tech4Learning.ini";
			File initializationFile =
				MiscFile.findFile(initializationFileName, null, true, false);

			if (initializationFile != null && initializationFile.canRead()) {
				FileInputStream stream = new FileInputStream(initializationFile);
				Properties p = new Properties();
				try {
					p.load(stream);
				} finally {
					stream.close();
				}
				if (output != null) {
					output.println("Initializing from: " + initializationFile.getAbsolutePath());
					// The settings are printed only when the file held at least one entry and an
					// output stream was given.
					if (p.size() > 0) {
						p.store(output, "These settings were loaded from the INI file:");
					}
				}
				return p;
			}
		} catch (Exception e) {
			System.err.println("Error reading initialization file: ");
			System.err.println(e);
		}
		return new Properties();
	}

	/**
	 * Returns the Linux non-roaming preferences folder: the
	 * &lt;APPLICATION&gt;_HOME environment variable if set, otherwise
	 * /usr/lib/tech4learning/&lt;application&gt;.
	 */
	private static String makeLinuxNonRoamingPreferencesPath() {
		String ret = null;
		String appName = Application.getApplicationName();
		// The environment variable name is the application name in upper case plus "_HOME"; for
		// "Foo" it is FOO_HOME. The application name must not be null here.
		String env = System.getenv(appName.toUpperCase() + "_HOME");
		if (env != null) {
			ret = env;
		}
		if (ret == null) {
			// With no environment override, for example, "Foo" gives
			// "/usr/lib/tech4learning/foo/".
			ret = "/usr/lib/tech4learning/"+appName.toLowerCase();
		}
		 
		if (!ret.endsWith(File.separator)) {
			ret += File.separator;
		}
		return ret;
	}
	
	/**
	 * Attempts to locate the folder path for non-roaming items such as resources
	 * used by the application. The "application.preferences" default property
	 * takes precedence over the platform specific location.
	 */
	private static String makeNonRoamingPreferencesPath() {
		// An "application.preferences" value is returned as given, without a trailing separator
		// being added. On a platform not listed below the result is null.
		String path = getDefaultProperty("application.preferences");
		// if the initialization file supplies a path then use that instead
		if (path == null) {
			if (OSTricks.usingMac) {
				path = "/Library/Preferences/";
			} else if (OSTricks.usingWindows) {
				// Windows:
				path = makeWindowsNonRoamingPreferencesPath();
			} else if (OSTricks.usingLinux) {
				path = makeLinuxNonRoamingPreferencesPath();
			}
		}
		return path;
	}

	/**
	 * Attempts to get the path to the user preferences folder.
	 * <ul>
	 * <li> Checks the default property "user.preferences" for an existing,
	 * writable override.
	 * <li> <em>Mac OS)</em> e.g. /Users/&lt;user&gt;/Library/Preferences
	 * <li> <em>Windows)</em> the application data folder with Tech4Learning appended
	 * <li> <em>Linux)</em> user.home/.tech4learning
	 * </ul>
	 * @return the Pathname as a string of the roaming preferences folder
	 */
	private static String makeRoamingPreferencesPath() {
		String path = getDefaultProperty("user.preferences");
		// The override is used only if the folder already exists and is writable. Otherwise the
		// platform default applies.
		if (path != null) {
			File p = new BetterFile(path);
			if (p.exists() && p.canWrite())
				return path;
		}
		if (OSTricks.usingMac) {
			path = getUserHomePath() + "/Library/Preferences/";
		} else if (OSTricks.usingWindows) {
			// Windows:
			path = makeWindowsRoamingPreferencePath();
		} else if(OSTricks.usingLinux) {
			path = getUserHomePath() + "/.tech4learning/";
		}

		// This is null on a platform not listed above.
		return path;
	}

	/**
	 * Returns the path for the Windows non-roaming preferences folder, taken from
	 * the application's install location in the registry.
	 */
	private static String makeWindowsNonRoamingPreferencesPath() {
		// This is null when the registry has no install location for the application.
		String returnValue = Registry.getAppValue(Application.getApplicationName(), Registry.VALUE_INSTALL_LOC);

		if (returnValue != null && !returnValue.endsWith(File.separator)) {
			returnValue += File.separator;
		}

		return returnValue;
	}

	/** 
	 * Utility to create the Windows path for user roaming preferences.
	 */
	private static String makeWindowsRoamingPreferencePath() {
		if(!OSTricks.usingWindows){
			return null; // does not return a path for non-Windows OS!
		}
		String p = Registry.getShellFolder(Registry.VALUE_APPDATA);
		if (p == null) {
			p = getUserHomePath() + File.separator + "Application Data";
		}
		p += File.separator + "Tech4Learning";
		try {
			// The folder is created on demand. A failure to create it is ignored, and the path is
			// returned anyway.
			new File(p).mkdirs();
		} catch (RuntimeException rte) {/* do nothing */
		}
		// The result always ends with a separator.
		return p + File.separator;
	}
}
