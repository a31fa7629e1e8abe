package com.t4l.util.jni;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.io.File;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;

/**
 * Methods for using native gnome/kde methods
 * 
 */
public class LinuxJNI {
	private static boolean initialized = false;
	private static boolean gnomeJNIInitialized = false;
	private static boolean kdeJNIInitialized = false;
	public static String[] DOCUMENTS_ICON_NAMES = new String[]{};
	public static String[] DESKTOP_ICON_NAMES = new String[]{};
	public static String[] HOME_ICON_NAMES = new String[]{};
	public static String[] RECENT_ICON_NAMES = new String[]{};

	static {
		if (OSTricks.usingLinuxGnome) {
			initializeGnome();
		} else if (OSTricks.usingLinuxKDE) {
			initializeKDE();
		}
		// initialized is true only if the library for the detected desktop loaded, and every
		// lookup except getIconPathFromListOfNames returns null while it is false.
		initialized = gnomeJNIInitialized || kdeJNIInitialized;
	}

	private static void initializeGnome() {
		try {
			// The library loads before the icon names are set, so a failed load leaves all four
			// arrays empty and the flag false. Throwable is caught because a failed load throws an
			// Error, not an Exception.
			System.loadLibrary("GnomeJNI");
			// dependent upon gnome theme
			DOCUMENTS_ICON_NAMES = new String[] { "emblem-documents" };
			// Names are tried in this order and the first non-empty path wins.
			DESKTOP_ICON_NAMES = new String[] { "gnome-fs-desktop",
					"user-desktop" };
			HOME_ICON_NAMES = new String[] { "gnome-fs-home", "user-home" };
			RECENT_ICON_NAMES = new String[] { "document-open-recent" };

			gnomeJNIInitialized = true;
			System.out.println("initialized Gnome");
		} catch (Throwable t) {
			System.out.println("could not initialize Gnome");
			ErrorManager.println(t);
		}
	}

	private static void initializeKDE() {
		try {
			System.loadLibrary("KDEJNI");
			// dependent upon kde theme
			DOCUMENTS_ICON_NAMES = new String[] { "emblem-documents" };
			DESKTOP_ICON_NAMES = new String[] { "user-desktop" };
			HOME_ICON_NAMES = new String[] { "user-home" };
			RECENT_ICON_NAMES = new String[] { "document-open-recent" };

			kdeJNIInitialized = true;
			System.out.println("initialized KDE");
		} catch (Throwable t) {
			System.out.println("could not initialize KDE");
			ErrorManager.println(t);
		}
	}

	/**
	 * Get the value of an environment variable
	 * 
	 * @param var
	 * @return
	 */
	public static native String _getEnvironmentVariable(String var);

	/**
	 * Get the location of the icon for a file
	 * 
	 * @param filepath
	 * @return
	 */
	private static native String _getIconPathForFile(String filepath, int size);

	/**
	 * Get the location of a default icon on the system based on a name
	 * 
	 * @param iconName
	 * @return
	 */
	private static native String _getIconPathByName(String iconName, int size);

	/**
	 * Get the value of an environment variable
	 * 
	 * @param var
	 * @return
	 */
	public static String getEnvironmentVariable(final String var) {
		String ret = null;
		if (initialized) {
			if (Debugger.isDebugging()) {
				System.err
						.println("getEnvironmentVariable: " + var);
			}
			// A fresh holder for each call, so that a runnable which sets nothing cannot return a
			// value left by an earlier call.
			final Object[] result = new Object[1];
			try {
				Runnable r = new Runnable() {
					public void run() {
						result[0] = _getEnvironmentVariable(var);
					}
				};
				// Native calls always run on the Swing event thread. invokeAndWait cannot be
				// called from that thread, so there the runnable runs directly.
				if (SwingUtilities.isEventDispatchThread()) {
					r.run();
				} else {
					SwingUtilities.invokeAndWait(r);
				}
				// Still null if the call failed or the thread was interrupted, because the
				// exception is only printed.
				ret = (String) result[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Get the icon for the first name in a list that is found on the system
	 * 
	 * @param names
	 * @return
	 */
	public static String getIconPathFromListOfNames(final String[] names) {
		String ret = null;
		if (Debugger.isDebugging()) {
			System.err
					.println("getIconPathFromListOfNames: " + names);
		}
		// An empty names array leaves the result null.
		final Object[] result = new Object[1];
		try {
			Runnable r = new Runnable() {
				public void run() {
					// The lookup below runs on the event thread, so its own event-thread check
					// runs it directly instead of queueing it.
					for (int i = 0; i < names.length; i++) {
						String path = getIconPathByName(names[i]);
						if (StringUtils.isNotEmpty(path)) {
							result[0] = path;
							break;
						}
					}
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
			ret = (String) result[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Get the icon for a special file - my documents, desktop, or home
	 * 
	 * @param filepath
	 * @return
	 */
	protected static String getSpecialIconForFile(String filepath) {
		String ret = null;
		if (initialized) {
			File file = new File(filepath);
			// File.equals compares path strings, so a link or a differently spelled path to the
			// same folder does not match.
			if (file.equals(new File(SystemConfiguration.mydocuments))) {
				ret = getIconPathFromListOfNames(DOCUMENTS_ICON_NAMES);
			} else if (file.equals(new File(SystemConfiguration.desktop))) {
				ret = getIconPathFromListOfNames(DESKTOP_ICON_NAMES);
			} else if (file.equals(new File(SystemConfiguration.home))) {
				ret = getIconPathFromListOfNames(HOME_ICON_NAMES);
			}
		}
		return ret;
	}

	/**
	 * Get the icon for a file
	 * 
	 * @param filepath
	 * @return
	 */
	public static String getIconPathForFile(final String filepath) {
		String ret = null;
		if (initialized) {
			if (Debugger.isDebugging()) {
				System.err
						.println("getIconPathForFile: " + filepath);
			}
			final Object[] result = new Object[1];
			try {
				Runnable r = new Runnable() {
					public void run() {
						// special file?
						String specialPath = getSpecialIconForFile(filepath);
						if (specialPath != null) {
							result[0] = specialPath;
						} else {
							result[0] = _getIconPathForFile(filepath, 48);
						}
					}
				};
				if (SwingUtilities.isEventDispatchThread()) {
					r.run();
				} else {
					SwingUtilities.invokeAndWait(r);
				}
				ret = (String) result[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Get the location of the icon by name
	 * 
	 * @param iconName
	 * @return
	 */
	public static String getIconPathByName(final String iconName) {
		String ret = null;
		if (initialized) {
			if (Debugger.isDebugging()) {
				System.err
						.println("getIconPathByName: " + iconName);
			}
			final Object[] result = new Object[1];
			try {
				Runnable r = new Runnable() {
					public void run() {
						result[0] = _getIconPathByName(iconName, 48);
					}
				};
				if (SwingUtilities.isEventDispatchThread()) {
					r.run();
				} else {
					SwingUtilities.invokeAndWait(r);
				}
				ret = (String) result[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Test routine
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println(getIconPathForFile("/usr"));
	}
}
