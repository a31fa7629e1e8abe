package com.t4l;

import java.awt.Desktop;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * OSTricks tells which operating system the program runs on, and does the
 * few jobs that each system does its own way: opening a URL in the browser,
 * opening a file in its viewer, writing a mail, and reading the hardware.
 * <p>
 * getOS() returns a code that callers compare:
 * <ul>
 * <li> Mac OS X: the minor version, so 2 is 10.2, 3 is 10.3 and 4 is 10.4
 * (Tiger); newer systems give at most 9.
 * <li> Windows: 5 is 95, 6 is 98, 7 is Me, 8 is NT, 9 is 2000, 10 is XP
 * (and 2003), 11 is Vista and anything newer.
 * <li> Linux: 20.
 * <li> -1 when the system can't be read.
 * </ul>
 */
public class OSTricks {

	public static final int OS_UNKNOWN = -1;
	public static final int OS_MAC_NEWEST = 9;
	public static final int OS_WIN_95 = 5;
	public static final int OS_WIN_98 = 6;
	public static final int OS_WIN_ME = 7;
	public static final int OS_WIN_NT = 8;
	public static final int OS_WIN_2000 = 9;
	public static final int OS_WIN_XP = 10;
	public static final int OS_WIN_VISTA = 11;
	public static final int OS_LINUX = 20;

	private static final String osName = System.getProperty("os.name", "");
	private static final String osVersion = System.getProperty("os.version", "");

	public static final boolean usingMac = osName.toLowerCase().startsWith("mac");
	public static final boolean usingWindows = osName.toLowerCase().startsWith("windows");
	public static final boolean usingLinux = osName.toLowerCase().startsWith("linux");

	public static final boolean usingOSX102 = usingMac && osVersion.startsWith("10.2");
	public static final boolean usingOSX103 = usingMac && osVersion.startsWith("10.3");
	public static final boolean usingTiger = usingMac && osVersion.startsWith("10.4");

	public static final boolean usingLinuxKDE = usingLinux && isDesktop("KDE", "KDE_FULL_SESSION");
	public static final boolean usingLinuxGnome = usingLinux && !usingLinuxKDE
			&& isDesktop("GNOME", "GNOME_DESKTOP_SESSION_ID");

	private static int os = -2;

	/**
	 * Reads the desktop session of a Linux system from the environment.
	 */
	private static boolean isDesktop(String name, String sessionVariable) {
		try {
			if (System.getenv(sessionVariable) != null)
				return true;
			String current = System.getenv("XDG_CURRENT_DESKTOP");
			if (current == null)
				current = System.getenv("DESKTOP_SESSION");
			return current != null && current.toUpperCase().indexOf(name) != -1;
		} catch (SecurityException e) {
			return false;
		}
	}

	/**
	 * Returns the code of the running system, as described in the class comment.
	 */
	public static int getOS() {
		if (os == -2)
			os = getOS(osName, osVersion);
		return os;
	}

	/**
	 * Turns an os.name and os.version pair into an OS code.
	 */
	static int getOS(String name, String version) {
		String n = name.toLowerCase();
		if (n.startsWith("mac")) {
			// "10.4.11" gives 4; "11.2" and later give the newest code.
			try {
				int dot = version.indexOf('.');
				int major = Integer.parseInt(dot == -1 ? version : version.substring(0, dot));
				if (major > 10)
					return OS_MAC_NEWEST;
				if (major < 10)
					return OS_UNKNOWN;
				String rest = version.substring(dot + 1);
				int dot2 = rest.indexOf('.');
				int minor = Integer.parseInt(dot2 == -1 ? rest : rest.substring(0, dot2));
				return Math.min(minor, OS_MAC_NEWEST);
			} catch (RuntimeException e) {
				return OS_UNKNOWN;
			}
		} else if (n.startsWith("windows")) {
			if (n.indexOf("95") != -1)
				return OS_WIN_95;
			if (n.indexOf("98") != -1)
				return OS_WIN_98;
			if (n.equals("windows me"))
				return OS_WIN_ME;
			if (n.indexOf("nt") != -1)
				return OS_WIN_NT;
			if (n.indexOf("2000") != -1)
				return OS_WIN_2000;
			if (n.indexOf("xp") != -1 || n.indexOf("2003") != -1)
				return OS_WIN_XP;
			return OS_WIN_VISTA;
		} else if (n.startsWith("linux")) {
			return OS_LINUX;
		}
		return OS_UNKNOWN;
	}

	/**
	 * Returns a readable name for an OS code, such as "Mac OS X 10.3" or "Windows XP".
	 */
	public static String getOSName(int code) {
		if (code == OS_LINUX)
			return "Linux";
		if (usingWindows)
			return getWindowsName(code);
		if (usingMac) {
			if (code >= 0 && code < OS_MAC_NEWEST)
				return "Mac OS X 10." + code;
			if (code == OS_MAC_NEWEST)
				return "Mac OS X";
		}
		return "Unknown";
	}

	private static String getWindowsName(int code) {
		switch (code) {
		case OS_WIN_95:
			return "Windows 95";
		case OS_WIN_98:
			return "Windows 98";
		case OS_WIN_ME:
			return "Windows Me";
		case OS_WIN_NT:
			return "Windows NT";
		case OS_WIN_2000:
			return "Windows 2000";
		case OS_WIN_XP:
			return "Windows XP";
		case OS_WIN_VISTA:
			return "Windows Vista";
		}
		return "Unknown";
	}

	/**
	 * Returns the readable name of the running system's code.
	 */
	public static String getOSName() {
		return getOSName(getOS());
	}

	/**
	 * Returns the os.name system property, for example "Windows XP" or "Mac OS X".
	 */
	public static String getOSNameString() {
		return osName;
	}

	/**
	 * Returns the os.version system property.
	 */
	public static String getOSVersionString() {
		return osVersion;
	}

	/**
	 * Returns the first word of the system name ("Windows", "Mac" or "Linux"),
	 * the same word MiscQT uses to pick a system's export settings.
	 */
	public static String getOSNameKernel() {
		String s = osName.trim();
		int i = s.indexOf(' ');
		if (i != -1)
			s = s.substring(0, i);
		return s;
	}

	/**
	 * Returns the insets of the default screen that the menu bar, task bar or
	 * Dock take up, or empty insets when they can't be read.
	 */
	public static Insets getScreenInsets() {
		try {
			if (!GraphicsEnvironment.isHeadless()) {
				GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
						.getDefaultScreenDevice().getDefaultConfiguration();
				Insets i = Toolkit.getDefaultToolkit().getScreenInsets(gc);
				if (i != null)
					return i;
			}
		} catch (Throwable t) {
			// no screen to ask
		}
		return new Insets(0, 0, 0, 0);
	}

	/**
	 * Returns the physical memory in megabytes, or -1 if unknown.
	 */
	public static int getRAM() {
		try {
			OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
			if (bean instanceof com.sun.management.OperatingSystemMXBean) {
				long bytes = ((com.sun.management.OperatingSystemMXBean) bean).getTotalMemorySize();
				if (bytes > 0)
					return (int) (bytes / (1024 * 1024));
			}
		} catch (Throwable t) {
			// fall through to /proc
		}
		if (usingLinux) {
			String s = readProcValue("/proc/meminfo", "MemTotal");
			if (s != null) {
				try {
					// "16318144 kB"
					return (int) (Long.parseLong(s.split("\\s+")[0]) / 1024);
				} catch (RuntimeException e) {
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the speed of the first processor in MHz, or -1 if unknown.
	 */
	public static int getCPU() {
		try {
			if (usingLinux) {
				String s = readProcValue("/proc/cpuinfo", "cpu MHz");
				if (s != null)
					return (int) Float.parseFloat(s);
			} else if (usingWindows) {
				String s = (String) callWinJNI("getRegistry", new Class[] { String.class, String.class, String.class },
						new Object[] { "HKLM", "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "~MHz" });
				if (s != null)
					return Integer.parseInt(s.trim());
			} else if (usingMac) {
				String s = runCommand(new String[] { "sysctl", "-n", "hw.cpufrequency" });
				if (s != null)
					return (int) (Long.parseLong(s.trim()) / 1000000L);
			}
		} catch (Throwable t) {
			// unknown
		}
		return -1;
	}

	/**
	 * Describes the hardware for the session log: processor, number of
	 * processors, speed and memory.
	 */
	public static String hwInfo() {
		String cpuName = null;
		try {
			if (usingLinux) {
				cpuName = readProcValue("/proc/cpuinfo", "model name");
			} else if (usingWindows) {
				cpuName = (String) callWinJNI("getCPU", new Class[0], new Object[0]);
			} else if (usingMac) {
				cpuName = runCommand(new String[] { "sysctl", "-n", "machdep.cpu.brand_string" });
			}
		} catch (Throwable t) {
			cpuName = null;
		}
		if (cpuName == null || cpuName.trim().length() == 0)
			cpuName = System.getProperty("os.arch");
		StringBuffer sb = new StringBuffer(cpuName.trim());
		sb.append(" x");
		sb.append(Runtime.getRuntime().availableProcessors());
		int mhz = getCPU();
		if (mhz > 0)
			sb.append(", " + mhz + " MHz");
		int ram = getRAM();
		if (ram > 0)
			sb.append(", " + ram + " MB RAM");
		return sb.toString();
	}

	/**
	 * Calls a method of WinJNI, the Windows native library. It is reached by
	 * reflection so that this class doesn't need the library's classes on the
	 * other systems; an instance method is called on a new WinJNI.
	 */
	private static Object callWinJNI(String method, Class[] types, Object[] args) throws Exception {
		Class c = Class.forName("com.t4l.util.jni.WinJNI");
		java.lang.reflect.Method m = c.getMethod(method, types);
		Object target = null;
		if (!java.lang.reflect.Modifier.isStatic(m.getModifiers()))
			target = c.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
		return m.invoke(target, args);
	}

	/**
	 * Returns the value after the colon of the first line in a /proc file
	 * that starts with the key, or null.
	 */
	private static String readProcValue(String file, String key) {
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(file));
			String line;
			while ((line = r.readLine()) != null) {
				if (line.startsWith(key)) {
					int i = line.indexOf(':');
					if (i != -1)
						return line.substring(i + 1).trim();
				}
			}
		} catch (IOException e) {
			// not readable
		} finally {
			try {
				if (r != null)
					r.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Runs a short command and returns its first line of output, or null.
	 */
	private static String runCommand(String[] cmd) {
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = r.readLine();
			r.close();
			p.waitFor(5, TimeUnit.SECONDS);
			return line;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the command that hands a URL or a file path to the desktop:
	 * "open" on a Mac, the URL protocol handler on Windows and "xdg-open"
	 * everywhere else.
	 */
	static String[] getOpenCommand(String target) {
		return getOpenCommand(usingMac, usingWindows, target);
	}

	static String[] getOpenCommand(boolean mac, boolean windows, String target) {
		if (mac)
			return new String[] { "open", target };
		if (windows)
			return new String[] { "rundll32", "url.dll,FileProtocolHandler", target };
		return new String[] { "xdg-open", target };
	}

	/**
	 * Opens a URL in the default browser (or mail program, for "mailto:").
	 * @return true if the request was handed to the system
	 */
	public static boolean openURL(String url) {
		if (url == null)
			return false;
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			try {
				URL u = new URL(url);
				uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(),
						u.getPath(), u.getQuery(), u.getRef());
			} catch (Exception e2) {
				uri = null;
			}
		}
		return open(url, uri, false);
	}

	public static boolean openURL(URL url) {
		if (url == null)
			return false;
		return openURL(url.toExternalForm());
	}

	/**
	 * Opens a file in the program the desktop assigns to it.
	 * @return true if the request was handed to the system
	 */
	public static boolean openFile(File file) {
		if (file == null || !file.exists())
			return false;
		return open(file.getAbsolutePath(), file.toURI(), true);
	}

	/**
	 * Starts a new mail to the address, with the subject and body filled in.
	 */
	public static boolean openMailURL(String address, String subject, String body) {
		StringBuffer sb = new StringBuffer("mailto:");
		sb.append(address);
		String sep = "?";
		if (subject != null) {
			sb.append(sep + "subject=" + encodeMailPart(subject));
			sep = "&";
		}
		if (body != null) {
			sb.append(sep + "body=" + encodeMailPart(body));
		}
		return openURL(sb.toString());
	}

	/**
	 * mailto parts use %20 for spaces, not the "+" of form encoding.
	 */
	private static String encodeMailPart(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replaceAll("\\+", "%20");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * On Linux the xdg-open command is tried first and java.awt.Desktop is the
	 * fallback; elsewhere Desktop comes first and the command is the fallback.
	 */
	private static boolean open(String target, URI uri, boolean isFile) {
		if (usingLinux) {
			if (runOpenCommand(target))
				return true;
			return openWithDesktop(target, uri, isFile);
		}
		if (openWithDesktop(target, uri, isFile))
			return true;
		return runOpenCommand(target);
	}

	private static boolean openWithDesktop(String target, URI uri, boolean isFile) {
		try {
			if (!Desktop.isDesktopSupported())
				return false;
			Desktop d = Desktop.getDesktop();
			if (isFile) {
				if (!d.isSupported(Desktop.Action.OPEN))
					return false;
				d.open(new File(target));
				return true;
			}
			if (uri == null)
				return false;
			if ("mailto".equalsIgnoreCase(uri.getScheme())) {
				if (!d.isSupported(Desktop.Action.MAIL))
					return false;
				d.mail(uri);
				return true;
			}
			if (!d.isSupported(Desktop.Action.BROWSE))
				return false;
			d.browse(uri);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Runs the open command. A command that fails at once, or ends with an error
	 * code within two seconds, counts as a failure; one still running then has
	 * handed the target on.
	 */
	private static boolean runOpenCommand(String target) {
		try {
			Process p = Runtime.getRuntime().exec(getOpenCommand(target));
			if (p.waitFor(2, TimeUnit.SECONDS))
				return p.exitValue() == 0;
			return true;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			return true;
		}
	}

	/**
	 * Runs an AppleScript through osascript. Only a Mac can do this.
	 * @return true if the script ran without an error
	 */
	public static boolean runAppleScript(String script) {
		if (!usingMac) {
			System.err.println("OSTricks.runAppleScript: AppleScript is only available on a Mac.");
			return false;
		}
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "osascript", "-e", script });
			return p.waitFor() == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
