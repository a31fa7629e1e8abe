/*
 * Wraps a native Windows library with Java entry points for registry access, file checks, shortcut
 * resolution, process launch, speech, shell icons and proxy lookup. The library is loaded once,
 * when the class is initialised, and every native method relies on that load. The icon methods
 * turn native ARGB pixel arrays into 32x32 images, and getIcon(File) first tries registry or
 * system-library icons for the documents and desktop folders. The proxy methods parse the native
 * proxy string for one protocol into the standard proxy system property names.
 */
package com.t4l.util.jni;

import com.t4l.SystemConfiguration;
import com.t4l.io.MiscIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

/**
 * Windows registry access thru jni
 * 
 * 
 */
public class WinJNI {
	static {
		// If the library cannot be found, the resulting error escapes class initialisation, and
		// later uses of the class fail with NoClassDefFoundError.
		System.loadLibrary("WinJNI");
	}

	/**
	 * The body is empty, but calling it forces class initialisation and so loads the native
	 * library at a time the caller chooses.
	 */
	public static void init() {

	}

	/**
	 * Windows registry access. Root hives: HKCR - HKEY_CLASSES_ROOT HKLM -
	 * HKEY_LOCAL_MACHINE HKCU - HKEY_CURRENT_USER HKU - HKEY_USERS
	 * 
	 * @param root_key
	 *            HKCR, HKLM, or HKCU
	 * @param path
	 *            - registry path under provided root_key
	 * @param key
	 *            - key to lookup
	 * @return - value corresponding to the provided key
	 */

	public native static String getRegistry(String root_key, String path,
			String key);

	/**
	 * Unlike getRegistry, this method and the two after it are instance methods, so they need a
	 * WinJNI object.
	 */
	public native boolean putRegistry(String root_key, String path, String key,
			String value);

	public native boolean keyExists(String root_key, String path);

	public native String[] getSubkeys(String root_key, String path);
	

	public native static long getDiskFreeSpace(final String path);

	public static boolean launchProcess(File file, String params) {
		String lpFile = file.getAbsolutePath();
		// getParent works on the path as given, so a bare relative name yields a null working
		// directory even though lpFile is absolute.
		String lpDirectory = file.getParent();
		return WinJNI.launchProcess(lpFile, lpDirectory, params);
	}

	public native static boolean launchProcess(String file, String directory,
			String params);

	/**
	 * Instance method, because it is declared without static even though it only calls the static
	 * getRegistry.
	 */
	public String getCPU() {
		String ret = getRegistry("HKLM",
				"HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
				"ProcessorNameString");
		if (ret != null) {
			ret = ret.trim();
		} else {
			String vi = getRegistry("HKLM",
					"HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
					"VendorIdentifier");
			String i = getRegistry("HKLM",
					"HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
					"Identifier");
			String mhz = getRegistry("HKLM",
					"HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
					"~MHz");

			// Fallback that joins the optional parts: vendor "V", identifier "I" and MHz "2400"
			// give "V I 2400~Mhz". A missing vendor leaves a leading space, and if all three are
			// missing the result is the empty string rather than null.
			ret = "";
			if (vi != null) {
				ret += vi;
			}
			if (i != null) {
				ret += " " + i;
			}
			if (mhz != null) {
				ret += " " + mhz + "~Mhz";
			}
		}
		return ret;
	}

	/*
	 * get the real file referred by a link (shortcut/symbolic link/alias)
	 */

	public static File resolveLink(File file) {
		String newPath = resolveLink(file.getAbsolutePath());
		return new File(newPath);
	}

	private static native String resolveLink(String path);

	static private Object syncLock = new Object();

	/**
	 * This wrapper and the similar ones below pass the absolute path, so the native side never has
	 * to resolve a relative name.
	 */
	static public boolean fileExists(File file) {
		return fileExists(file.getAbsolutePath());
	}

	static private native boolean fileExists(String path);

	static public boolean isFile(File file) {
		return isFile(file.getAbsolutePath());
	}

	static private native boolean isFile(String path);

	static public boolean isDirectory(File file) {
		return isDirectory(file.getAbsolutePath());
	}

	static private native boolean isDirectory(String path);

	static public boolean canWrite(File file) {
		return canWrite(file.getAbsolutePath());
	}

	static private native boolean canWrite(String path);

	/*
	 * text-to-speech
	 */
	public static synchronized native void startSpeakingString(String text);

	/**
	 * The speech methods are static synchronized, so they share the class monitor and only one of
	 * them runs at a time across threads.
	 */
	public static synchronized native void stopSpeaking();

	public static synchronized native String getDefaultVoice();

	/**
	 * Test routine
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String url = "http://www.sample.example";
		// getProtocolProxyForURL is private, but main can still call it because it is declared in
		// the same class.
		Properties proxy = WinJNI.getProtocolProxyForURL("socks", url, null, true,
				false);
		System.err.println(url + " >> " + proxy);
		System.exit(0);
	}

	/**
	 * Gets the icon for a file, with special handling for my documents and
	 * the desktop
	 * 
	 * @param file
	 * @return
	 */
	public static final BufferedImage getIcon(File file) {
		if (file.equals(new File(SystemConfiguration.mydocuments))) {
			// The empty key name reads the key's default value, which has the form "file" or
			// "file,index".
			String value = WinJNI
					.getRegistry("HKCR",
							"CLSID\\{450D8FBA-AD25-11D0-98A8-0800361B1103}\\DefaultIcon",
							"");
			if (value != null && value.length() > 0) {
				String filePath = value;

				String iconIndex = null;
				if (filePath.indexOf(",") > -1) {
					// Only the first comma splits the value, so "x.dll,-5" gives file "x.dll" and
					// index "-5".
					filePath = value.substring(0, value.indexOf(","));
					iconIndex = value.substring(value.indexOf(",") + 1, value
							.length());
				}
				// Expands variables such as %SystemRoot% in the path before it is handed to the
				// native icon calls.
				filePath = MiscIO.resolvePath(filePath);

				if (iconIndex != null) {
					int index = Integer.parseInt(iconIndex);
					BufferedImage image = extractIcon(filePath, index);
					if (image != null) {
						return image;
					}
				} else {
					BufferedImage image = getIcon(filePath);
					if (image != null) {
						return image;
					}
				}
			}
		} else if (file.equals(new File(SystemConfiguration.desktop))) {
			String filePath = "%SystemRoot%\\system32\\shell32.dll";
			filePath = MiscIO.resolvePath(filePath);
			int index = 34;
			BufferedImage image = extractIcon(filePath, index);
			if (image != null) {
				return image;
			}
		}
		// Reached for any other file, and also when the special lookup finds no value.
		return getIcon(file.getAbsolutePath());
	}

	/*
	 * Gets the icon image for a file
	 */
	private static native int[] getFileIcon(String path, int size);

	/**
	 * 
	 * @param path
	 * @return
	 */
	public static final BufferedImage getIcon(String path) {
		int size = 32;
		int[] bits = getFileIcon(path, size);

		BufferedImage bi = new BufferedImage(size, size,
				BufferedImage.TYPE_INT_ARGB);
		// The native array holds size*size pixels in row order with a row stride of size, so 32*32
		// = 1024 ints fill the image from (0,0).
		bi.setRGB(0, 0, size, size, bits, 0, size);

		return bi;
	}

	/**
	 * Gets the icon image contained in the resource.
	 */
	private static native int[] extractIcon(String path, int idx, int size);

	/**
	 * 
	 * @param path
	 * @return
	 */
	public static final BufferedImage extractIcon(String path, int idx) {
		int size = 32;
		int[] bits = extractIcon(path, idx, size);

		BufferedImage bi = new BufferedImage(size, size,
				BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, size, size, bits, 0, size);

		return bi;
	}

	/*
	 * Proxies
	 */

	public static native String getProxyForURL(String url, String pacurl,
			boolean autoFindConfigUrl, boolean useAutoDetect);

	/**
	 * 
	 * @param url
	 * @param pacurl
	 * @param useAutoDetect
	 * @return - properties to use in the java.net.Proxy
	 */
	public static Properties getHTTPProxyForURL(String url, String pacurl,
			boolean autoFindConfigUrl, boolean useAutoDetect) {
		return getProtocolProxyForURL("http", url, pacurl, autoFindConfigUrl,
				useAutoDetect);
	}

	/**
	 * 
	 * @param url
	 * @param pacurl
	 * @param useAutoDetect
	 * @return - properties to use in the java.net.Proxy
	 */
	public static Properties getFTPProxyForURL(String url, String pacurl,
			boolean autoFindConfigUrl, boolean useAutoDetect) {
		return getProtocolProxyForURL("ftp", url, pacurl, autoFindConfigUrl,
				useAutoDetect);
	}

	/**
	 * 
	 * @param url
	 * @param pacurl
	 * @param useAutoDetect
	 * @return - properties to use in the java.net.Proxy
	 */
	public static Properties getSOCKSProxyForURL(String url, String pacurl,
			boolean autoFindConfigUrl, boolean useAutoDetect) {
		return getProtocolProxyForURL("socks", url, pacurl, autoFindConfigUrl,
				useAutoDetect);
	}

	/**
	 * 
	 * @param protocol
	 * @param url
	 * @param pacurl
	 * @param autoFindConfigUrl
	 * @param useAutoDetect
	 * @return
	 */
	private static Properties getProtocolProxyForURL(String protocol,
			String url, String pacurl, boolean autoFindConfigUrl,
			boolean useAutoDetect) {
		// The examples below show the formats the parser expects.
		String proxyInfo = WinJNI.getProxyForURL(url, pacurl, autoFindConfigUrl,
				useAutoDetect);

		// 127.0.0.1:80;
		// 127.0.0.1:80;socks=127.0.0.1:80
		// direct://
		// http=127.0.0.1:80;https=127.0.0.1:80;ftp=127.0.0.1:80;socks=127.0.0.1:80
		if (proxyInfo != null && proxyInfo.indexOf(":") != -1) {
			String[] returnedProxies = proxyInfo.split(";");
			String hostAndPort = null;
			for (int i = 0; i < returnedProxies.length; i++) {
				if (returnedProxies[i].indexOf("=") == -1) {
					// the default proxy
					if (returnedProxies[i].trim().equalsIgnoreCase("direct://")) {
						break;
					}
					if (!protocol.equalsIgnoreCase("socks")) {
						hostAndPort = returnedProxies[i];
						break;
					}
				} else {
					// a specific protocol based proxy
					String[] fields = returnedProxies[i].split("=");
					// With "http=h:80;ftp=f:21" and protocol "ftp", the second entry matches and
					// "f:21" is taken.
					if (fields[0].equalsIgnoreCase(protocol)) {
						hostAndPort = fields[1];
						break;
					}
				}

			}

			String host = null;
			String port = null;
			if (hostAndPort != null) {
				// Splits at the first colon: "h:80" gives host "h" and port "80". The port is kept
				// as a string and is not checked to be a number.
				host = hostAndPort.substring(0, hostAndPort.indexOf(":"));
				port = hostAndPort.substring(hostAndPort.indexOf(":") + 1);
			}

			if (host != null && port != null) {
				// proxy system properties per protocol
				Properties p = new Properties();
				if (protocol.equalsIgnoreCase("http")) {
					p.setProperty("http.proxyHost", host);
					p.setProperty("http.proxyPort", port);
				} else if (protocol.equalsIgnoreCase("https")) {
					p.setProperty("https.proxyHost", host);
					p.setProperty("https.proxyPort", port);
				} else if (protocol.equalsIgnoreCase("ftp")) {
					p.setProperty("ftp.proxyHost", host);
					p.setProperty("ftp.proxyPort", port);
				} else if (protocol.equalsIgnoreCase("socks")) {
					// SOCKS uses socksProxyHost and socksProxyPort, the names that java.net reads,
					// rather than the protocol-prefixed pattern used above.
					p.setProperty("socksProxyHost", host);
					p.setProperty("socksProxyPort", port);
				}
				// An unrecognised protocol returns an empty Properties rather than null.
				return p;
			}
		}
		return null;
	}
}
