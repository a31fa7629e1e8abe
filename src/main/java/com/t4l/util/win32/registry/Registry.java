package com.t4l.util.win32.registry;

import com.t4l.util.jni.WinJNI;

import java.io.File;
import java.util.Vector;

/**
 * Reads and writes the Windows registry through WinJNI. Only for use
 * on Windows: the native library is loaded on first use.
 * <P>The programs keep their values under PATH_T4L: a key per program,
 * and under it a key per version where values differ by version.
 * Values are read from HKEY_LOCAL_MACHINE (written by the installer) and
 * then HKEY_CURRENT_USER; they are written to HKEY_LOCAL_MACHINE, or to
 * HKEY_CURRENT_USER where the user may not write the first.
 */
public class Registry {

    public static final String HKLM = "HKLM";
    public static final String HKCU = "HKCU";
    public static final String HKCR = "HKCR";

    public static final String PATH_T4L = "SOFTWARE\\Tech4Learning";
    public static final String PATH_SHELL_FOLDERS =
            "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";

    /** Values under a program's key. */
    public static final String VALUE_INSTALL_DATE = "InstallDate";
    public static final String VALUE_INSTALL_LOC = "InstallLocation";
    public static final String VALUE_REGCODE = "RegCode";
    public static final String VALUE_VERSION = "Version";

    /** Values under the shell folders key. */
    public static final String VALUE_APPDATA = "AppData";
    public static final String VALUE_COMMON_APPDATA = "Common AppData";
    public static final String VALUE_DESKTOP = "Desktop";
    public static final String VALUE_PERSONAL = "Personal";
    public static final String VALUE_MYMUSIC = "My Music";
    public static final String VALUE_MYPICTURES = "My Pictures";
    public static final String VALUE_MYVIDEOS = "My Video";
    public static final String VALUE_RECENT = "Recent";

    private static WinJNI winJNI;

    private static synchronized WinJNI getWinJNI() {
        if (winJNI == null)
            winJNI = new WinJNI();
        return winJNI;
    }

    /**
     * @return the value, or null if it is not there.
     */
    public static String get(String root, String path, String name) {
        return WinJNI.getRegistry(root, path, name);
    }

    /**
     * @return whether the value was written.
     */
    public static boolean put(String root, String path, String name, String value) {
        return getWinJNI().putRegistry(root, path, name, value);
    }

    /**
     * The key of a program, or of one version of it when version is not
     * negative.
     */
    public static String getAppPath(String application, int version) {
        String path = PATH_T4L + "\\" + application;
        if (version >= 0)
            path = path + "\\" + version;
        return path;
    }

    public static boolean appExists(String application) {
        String path = getAppPath(application, -1);
        return getWinJNI().keyExists(HKLM, path) || getWinJNI().keyExists(HKCU, path);
    }

    public static String getAppValue(String application, String name) {
        return getAppValue(application, -1, name);
    }

    /**
     * @return the value from HKEY_LOCAL_MACHINE, else from
     * HKEY_CURRENT_USER, else null.
     */
    public static String getAppValue(String application, int version, String name) {
        String path = getAppPath(application, version);
        String value = get(HKLM, path, name);
        if (value == null)
            value = get(HKCU, path, name);
        return value;
    }

    /**
     * @return whether the value was written.
     */
    public static boolean putAppValue(String application, int version, String name, String value) {
        String path = getAppPath(application, version);
        if (put(HKLM, path, name, value))
            return true;
        return put(HKCU, path, name, value);
    }

    /**
     * The names of the keys under a path, from both HKEY_LOCAL_MACHINE and
     * HKEY_CURRENT_USER, each once. Never null.
     */
    public static String[] getSubkeys(String path) {
        Vector names = new Vector();
        String[] roots = { HKLM, HKCU };
        for (int r = 0; r < roots.length; r++) {
            String[] keys = getWinJNI().getSubkeys(roots[r], path);
            if (keys == null)
                continue;
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null && !names.contains(keys[i]))
                    names.add(keys[i]);
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * A folder of the user's shell, such as VALUE_DESKTOP or
     * VALUE_PERSONAL; the folders shared by all users (such as
     * VALUE_COMMON_APPDATA) are under HKEY_LOCAL_MACHINE.
     * @return the path, or null if it is not there.
     */
    public static String getShellFolder(String name) {
        String value = get(HKCU, PATH_SHELL_FOLDERS, name);
        if (value == null)
            value = get(HKLM, PATH_SHELL_FOLDERS, name);
        return value;
    }

    /**
     * The media folder shared by the programs, with a trailing separator:
     * "Tech4Learning\Shared" in the application data shared by all users,
     * as on other systems.
     * @return the path, or null if the shared application data folder is
     * not known.
     */
    public static String getT4LMediaFolder() {
        String common = getShellFolder(VALUE_COMMON_APPDATA);
        if (common == null || common.length() == 0)
            return null;
        if (!common.endsWith(File.separator))
            common += File.separator;
        return common + "Tech4Learning" + File.separator + "Shared" + File.separator;
    }
}
