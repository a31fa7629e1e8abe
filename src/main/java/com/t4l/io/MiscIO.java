package com.t4l.io;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.mac.jni.MacIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.ExternalResourceBundle;
import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * A collection of miscellaneous general
 * static methods that didn't fit into other classes.
 */
public class MiscIO extends MiscFile {

	/**
	 * Milliseconds readInputStream waits without receiving data before it aborts.
	 */
	public static int TIME_THRESHOLD = 7500;

	/**
	 * Null when the class is not on the classpath; getMethod then catches the resulting exception
	 * and yields null as well.
	 */
	private static Class MRJClass = getClass("com.apple.mrj.MRJFileUtils");

	private static Method MRJMethod =
		getMethod(
			MRJClass,
			"getFileType",
			"java.io.File");

	// Apple OS stuff
	// --------------------------------------
	private static Class appleFileManagerClass =
		getClass("com.apple.eio.FileManager");

	private static Method appleFileManagerMethod =
		getMethod(
			appleFileManagerClass,
			"getFileType",
			"java.lang.String");

	private static Method appleFileManagerMethod2 =
		getMethod(
			appleFileManagerClass,
			"setFileType",
			new Class[] { String.class, int.class });

	// Downloaded URLs, mapped to their cached temp files
	private static Hashtable downloadTable = new Hashtable();

	/**
	 * Shared buffer for readInputStream(InputStream, ...), used only while holding its lock.
	 */
	private static ByteArrayOutputStream os = new ByteArrayOutputStream(4096);

	private static Set previousMediaDirectorySearches = new HashSet();

	public static String getLocalizedName(String s) {
		return Strings.getDefaultStrings().get(s);
	}

	public static void println(Map table) {
		if (table == null) {
			System.out.println("Could not print this map; the map provided was null.");
			return;
		}
		Iterator i = table.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			System.out.println(
				"\"" + key
					+ "\" ("
					+ key.getClass().getName()
					+ ") maps to \""
					+ table.get(key)
					+ "\" ("
					+ table.get(key).getClass().getName()
					+ ")");
		}
	}

	/**
	 * Calling this method forces the static initialization of this class.
	 */
	public static void initialize() {
	}

	/**
	 * Splits on '\n' only, so a '\r' stays at the end of a line. A trailing newline yields a final
	 * empty string: "a\nb\n" gives {"a", "b", ""}, and "" gives {""}.
	 */
	public static String[] separateLines(String text) {
		Vector lines = new Vector();
		while (text.indexOf('\n') != -1) {
			int index = text.indexOf('\n');
			lines.add(text.substring(0, index));
			text = text.substring(index + 1);
		}
		lines.add(text);
		return (String[]) lines.toArray(new String[lines.size()]);
	}

	private static Class getClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			return null;
		}
	}

	/**
	 * Parses whitespace-separated key=value pairs. A value runs up to the last whitespace before
	 * the next '=', so "a=1 b=2" gives a to "1" and b to "2". The last pair takes the rest of the
	 * text. Text with no '=' gives an empty table.
	 */
	public static Hashtable readTable(String text) {
		Hashtable table = new Hashtable();
		while (text.indexOf('=') != -1) {
			int index1 = text.indexOf('=');
			int index2 = text.indexOf('=', index1 + 1);
			if (index2 == -1) {
				String key = text.substring(0, index1);
				String val = text.substring(index1 + 1);
				table.put(key.trim(), val.trim());
				text = "";
			} else {
				String key = text.substring(0, index1);
				String val = text.substring(index1 + 1, index2);
				val = val.trim();
				boolean hit = false;
				// Drops characters from the end until the value ends in whitespace, which cuts off
				// the next key: for "a=1 b=2" the span "1 b" becomes "1 ".
				while (!hit && val.length() > 0) {
					if (Character.isWhitespace(val.charAt(val.length() - 1))) {
						hit = true;
					} else {
						val = val.substring(0, val.length() - 1);
					}
				}
				table.put(key.trim(), val.trim());
				// Resumes at the next key by skipping past this value: "1 " is found at 2 in "a=1
				// b=2", leaving "b=2".
				text = val.length() == 0 ? text.substring(index1 + 1) : text.substring(text.indexOf(val) + val.length());
			}
		}
		return table;
	}

	private static Method getMethod(Class theClass, String methodName, Class[] classes) {
		try {
			return theClass.getMethod(methodName, classes);
		} catch (Exception e) {
			return null;
		}
	}

	private static Method getMethod(Class theClass, String methodName, String params) {
		try {
			Class[] classes = new Class[] { Class.forName(params) };
			return theClass.getMethod(methodName, classes);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Packs each four bytes big-endian: 0x01 0x02 0x03 0x04 becomes 0x01020304. The & 0xff keeps a
	 * negative byte such as 0x80 from sign-extending into the higher bits.
	 */
	public static int[] convertArrays(byte[] srcArray, int[] dstArray) {
		if (dstArray.length < (srcArray.length / 4)) {
			throw new RuntimeException("Illegal bounds in attempted byte-to-int conversion.");
		}
		for (int loop = 0; loop < srcArray.length / 4; loop++) {
			dstArray[loop] =
				(((srcArray[loop * 4 + 0] & 0xff) << 24)
					+ ((srcArray[loop * 4 + 1] & 0xff) << 16)
					+ ((srcArray[loop * 4 + 2] & 0xff) << 8)
					+ ((srcArray[loop * 4 + 3] & 0xff) << 0));
		}
		return dstArray;
	}

	/**
	 * Writes big-endian in chunks of buf.length / 4 ints; with a 4096-byte buffer, 2500 ints go
	 * out as 1024, 1024 and 452.
	 */
	public static void writeIntArrayAsBytes(int[] array, OutputStream stream) throws IOException {
		byte[] buf = Closet.getByteArray(4096);
		int len = array.length;
		int ctr = 0;
		while (ctr < len) {
			int size = Math.min(buf.length / 4, len - ctr);
			for (int loop = 0; loop < size; loop++) {
				buf[(4 * loop) + 0] = (byte) ((array[loop + ctr] >> 24) & 0xff);
				buf[(4 * loop) + 1] = (byte) ((array[loop + ctr] >> 16) & 0xff);
				buf[(4 * loop) + 2] = (byte) ((array[loop + ctr] >> 8) & 0xff);
				buf[(4 * loop) + 3] = (byte) ((array[loop + ctr] & 0xff));
			}
			stream.write(buf, 0, size * 4);
			ctr += size;
		}
		Closet.putByteArray(buf, 30000);
	}

	/**
	 * Unpacks each int big-endian: 0x01020304 becomes 0x01, 0x02, 0x03, 0x04.
	 */
	public static byte[] convertArrays(int[] srcArray, byte[] dstArray) {
		if (dstArray.length < srcArray.length * 4) {
			throw new RuntimeException("Illegal bounds in attempted int-to-byte conversion.");
		}
		for (int loop = 0; loop < srcArray.length * 4; loop = loop + 4) {
			int val = srcArray[loop / 4];
			dstArray[loop + 0] = (byte) ((val >> 24) & 0xff);
			dstArray[loop + 1] = (byte) ((val >> 16) & 0xff);
			dstArray[loop + 2] = (byte) ((val >> 8) & 0xff);
			dstArray[loop + 3] = (byte) ((val & 0xff));
		}
		return dstArray;
	}

	/**
	 * Reads all data from the specified InputStream, and
	 * returns it as an int array.
	 */
	public static int[] read(InputStream stream, byte[] array, int ctr) throws IOException {
		// ctr is the offset in array where reading starts, and any bytes before it are kept as
		// leading data. A null or empty array is replaced by a 500-byte one.
		if (array == null || array.length == 0) {
			array = new byte[500];
		}
		int len = 1;
		byte[] tempArray = new byte[1];
		while (len != -1) {
			len = stream.read(array, ctr, array.length - ctr);
			if (len != -1) {
				ctr += len;
				// When the buffer is exactly full, one probe byte tells end of stream from more
				// data, so a stream that exactly fills the buffer never forces a doubling. The
				// probed byte is stored right after the copied data.
				if (ctr == array.length) {
					len = stream.read(tempArray, 0, 1);
					if (len != -1) {
						byte[] newArray = new byte[array.length * 2];
						System.arraycopy(array, 0, newArray, 0, ctr);
						array = newArray;
						array[ctr] = tempArray[0];
						ctr++;
					}
				}
			}
		}
		// Only whole groups of four bytes become ints: 10 bytes give 2 big-endian ints and the
		// last 2 bytes are dropped.
		int[] newArray = new int[ctr / 4];
		for (int loop = 0; loop < newArray.length; loop++) {
			newArray[loop] =
				(((array[loop * 4 + 0] & 0xff) << 24)
					+ ((array[loop * 4 + 1] & 0xff) << 16)
					+ ((array[loop * 4 + 2] & 0xff) << 8)
					+ ((array[loop * 4 + 3] & 0xff) << 0));
		}
		return newArray;
	}

	/**
	 * Attempts to copy a Mac file type from a src to a dest file.
	 * If this fails, or the source file doesn't have a type,
	 * nothing is done.  Returns 'true' if the type was successfully
	 * copied.
	 */

	public static boolean copyMacFileType(File src, File dst) {
		if (!OSTricks.usingMac) {
			return false;
		}
		try {
			// If either Method is null because its class is absent, invoke throws and the catch
			// returns false.
			Object[] params = new Object[] { src.getAbsolutePath()};
			Integer typeInteger = (Integer) appleFileManagerMethod.invoke(null, params);
			params = new Object[] { dst.getAbsolutePath(), typeInteger };
			appleFileManagerMethod2.invoke(null, params);
			return true;
		} catch (Throwable t) {
			ErrorManager.printOnce(t);
			return false;
		}
	}
	
	/**
	 * Returns the Mac file type of the given file as a four-character string.
	 * Returns "" for directories or when the type can't be determined, and null
	 * when not running on a Mac or when the file is null or doesn't exist.
	 */
	public static String getLiteralMacFileType(File file) {
		
		if (!OSTricks.usingMac) {
			return null;
		}
		
		if (file == null) {
			return null;
		}
		
		if (file.exists() == false) {
			return null;
		}
		// directories have no file type
		if (file.isDirectory()) {
			return "";
		}
		
		String type;

		if (OSTricks.usingMac) {
			try {

				// The FileManager method is tried first, the MRJ one only when it is missing.
				if (appleFileManagerMethod != null) {
					Object[] params = new Object[] { file.getAbsolutePath()};
					int dummy = ((Integer) appleFileManagerMethod.invoke(null, params)).intValue();
					// The type is a 32-bit code whose four bytes, high byte first, are its
					// characters: 0x54455854 gives "TEXT".
					type = new String(new byte[] {
							(byte) ((dummy >> 24) & 0xff),
							(byte) ((dummy >> 16) & 0xff),
							(byte) ((dummy >> 8) & 0xff),
							(byte) ((dummy >> 0) & 0xff) });
				} else {
					if (MRJMethod == null) {
						return "";
					}

					Object[] params = new Object[] { file };
					type = MRJMethod.invoke(null, params).toString();
				}
			} catch (Throwable t) {
				ErrorManager.printOnce(t);
				return "";
			}
		} else {
			return "";
		}
		return type;
	}


	/**
	 * This method cannot return null.  It returns "" by default.
	 */
	public static String getFileType(AuthenticatingURL url, boolean returnLowerCaseString) {
		String suffix = getSuffix(url.getFile(), false, 10);
		if (returnLowerCaseString) {
			return suffix.toLowerCase();
		} else {
			return suffix;
		}
	}

	/**
	 * This method cannot return null.  It returns "" by default.
	 */
	public static String getFileType(URL url, boolean returnLowerCaseString) {
		// URL suffixes may be up to 10 characters; file suffixes only 5.
		String suffix = getSuffix(url.getFile(), false, 10);
		if (returnLowerCaseString) {
			return suffix.toLowerCase();
		} else {
			return suffix;
		}
	}

	public static String getFileType(File file, boolean returnLowerCaseString) {
		if (file == null) {
			throw new NullPointerException(Strings.getDefaultStrings().getString("IO.NullFileError"));
		}
		
		String type = getSuffix(file);
		
  	    // The Mac file type is consulted only when the name has no suffix.
  	    if (OSTricks.usingMac && type.equals("")) {
  	    	String literalType = MiscIO.getLiteralMacFileType(file);
  	    	if (literalType != null) {
  	    		literalType = literalType.trim();
  	    		// "????" means an unknown type, an empty type means a directory, and "TEXT" is not
  	    		// used; all three fall through to the empty suffix.
  	    		if (literalType.equals("????") == false) {
				// Don't process for non-files
  	    			if (literalType.length() != 0) {
  	    				if (literalType.equals("TEXT") == false) {
  	    					if (literalType.equals("GIFF")) {
  	    						// "GIFF" is reported as "GIF" to match the suffix form.
  	    						literalType = "GIF";
  	    					}
  	    					if (returnLowerCaseString) {
  	    						return literalType.toLowerCase();
  	    					} else {
  	    						return literalType;
  	    					}
  	    				}
  	    			}
  	    		}
  	    	}
		}
		
		if (returnLowerCaseString) {
			return type.toLowerCase();
		} else {
			return type;
		}
	}
	
	public static String getSuffix(File file) {
		return getSuffix(file.getAbsoluteFile().getName(), false, 5);
	}
	
	public static String getSuffix(String text) {
		return getSuffix(text, false, 5);
	}	

	public static String getSuffix(String text, boolean returnLowerCaseString) {
		return getSuffix(text, returnLowerCaseString, 5);
	}
	
	public static String getFileNameWithoutSuffix(File file) {
		return getFileNameWithoutSuffix(file.getName());
	}
	
	/**
	 * Returns the (file) name without the suffix.  The final period is removed
	 * along with the suffix, e.g.
	 * <br/>
	 * "foo.bar"  ==> "foo"
	 * <br/>
	 * ".foo"     ==> ".foo"
	 * <br/>
	 * ".snippet" ==> ""
	 * <br/>
	 * ".button"  ==> ""
	 */
	public static String getFileNameWithoutSuffix(String text) {

		// getSuffix drops suffixes longer than 5 characters, so "a.snippet" and "a.button" come
		// back with an empty suffix. The branches below strip those two endings explicitly, giving
		// "a".
		String suffix = getSuffix(text, false);
		
		if (suffix == null || suffix.length() == 0) {
			if (text.indexOf(".snippet") != -1) {
				return text.substring(0, text.lastIndexOf(".snippet"));
			} else if (text.indexOf(".button") != -1) {
				return text.substring(0, text.lastIndexOf(".button"));
			} else {
				return text;
			}
		} else {
			// The extra -1 also removes the period: for "foo.bar" the suffix starts at 4, so
			// substring(0, 3) is "foo".
			return text.substring(0, text.lastIndexOf(suffix) - 1);
		}
	}

	/**
	 * If the given file's directory contains an 'index.properties' file then this method will return the localized
	 * name for the given file, which is found in that index.properties file, else it
	 * returns the file's proper name.
	 */
	public static String getLocalizedFilename(File file) {
		File fileLocal = new File(file.getParentFile(), "index.properties");
		if (fileLocal.exists() && fileLocal.canRead()) {
			try {
				// getString throws when the name is not in the bundle, and the catch then falls
				// back to the plain name.
				ResourceBundle rb = ExternalResourceBundle.getBundle(fileLocal);
				String result = rb.getString(file.getName());
				if (result != null) {
					return result;
				}
			} catch (Exception e) {
			}
		}
		return file.getName();
}

	public static String getSuffix(String name, boolean returnLowerCaseString, int csfStringLengthLimit) {
		
		String result = "";
		
		// Only the text after the last period counts: "archive.tar.gz" gives "gz". No period, a
		// period only at the start, or a suffix longer than csfStringLengthLimit give "", e.g.
		// "notes.backup1" with limit 5.
		int index = name.lastIndexOf(".");
		
		if (index == -1) {
			return "";
		}
		
		// Filenames that start with '.' should have no suffix.
		if (index == 0) {
			return "";
		}
		
		result = name.substring(index + 1);
		if (result.length() <= csfStringLengthLimit) {
			if (returnLowerCaseString) {
				return result.toLowerCase();
			} else {
				return result;
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Writes the given string to a file, replacing its contents.
	 */
	public static void writeFile(File f, String data) throws Exception {
		BufferedWriter br = new BufferedWriter(new FileWriter(f));
		br.write(data.toString());
		br.close();
	}

	/**
	 * Reads an (ASCII) file's contents, and returns it as a string.
	 * This method assumes the file is ASCII.  
	 */
	public static StringBuffer readFile(File f) throws IOException {
		// Characters are decoded with the platform default charset; the buffer is presized to the
		// byte length.
		BufferedReader br = new BufferedReader(new FileReader(f));
		int input = br.read();
		StringBuffer text = new StringBuffer((int) f.length());
		while (input != -1) {
			text.append((char) input);
			input = br.read();
		}
		br.close();
		return text;
	}
	
	public static StringBuffer readFile(URL url) throws IOException, URISyntaxException {
		return readFile(new AuthenticatingURL(url));
	}

	public static StringBuffer readFile(AuthenticatingURL url) throws IOException {
		
	    BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
      	int input = br.read();
      	StringBuffer text = new StringBuffer();
      	while(input != -1) {
        	text.append((char) input);
      		input = br.read();
      	}
      	
		br.close();
		
		return text;
	}

	public static String getFileName(URL url) {
		String nameComplete, name;
		nameComplete = url.getFile();

		// Keeps what follows the last '/': "/dir/a.txt" gives "a.txt" and "/dir/" gives "".
		int separatorPosition = nameComplete.lastIndexOf("/");
		
		if (separatorPosition >= 0 && separatorPosition < nameComplete.length()) {
			name = nameComplete.substring(separatorPosition + 1, nameComplete.length());
		} else {
			name = nameComplete;
		} 
		
		return name;
	}
	
	public static String getFileName(AuthenticatingURL url) {
		String nameComplete, name;
		nameComplete = url.getFile();

		int separatorPosition = nameComplete.lastIndexOf("/");
		
		if (separatorPosition >= 0 && separatorPosition < nameComplete.length()) {
			name = nameComplete.substring(separatorPosition + 1, nameComplete.length());
		} else {
			name = nameComplete;
		} 
		
		return name;
	}
	
	/** 
	 * Returns the number of '\n' characters in the given string.
	 */
	public static int getLineCount(String text) {
		// Counts newline characters, not lines: "a\nb" gives 1.
		int linecount = 0;
		int index = 0;
		while (text.indexOf('\n', index) != -1) {
			linecount++;
			index = text.indexOf('\n', index) + 1;
		}
		return linecount;
	}
	
	/**
	 * @see downloadURL
	 */
	public static File downloadURLToTempFile(URL url, FeedbackMonitor monitor)
		throws IOException, Exception {
		return downloadURLToTempFile(new AuthenticatingURL(url), monitor); 
	}
	
	/**
	 * Downloads a URL to a new temp file named after the URL's file name and suffix.
	 */
	public static File downloadURLToTempFile(AuthenticatingURL url, FeedbackMonitor monitor)
			throws IOException, Exception {
			
				String urlText = url.toString();
				String fileName = urlText.substring(urlText.lastIndexOf("/") + 1);

				String type = MiscIO.getFileType(url, true);

				fileName = MiscIO.getFileNameWithoutSuffix(fileName);

				File file = FileManager.createTempFile(null, fileName, type, true);
				downloadURL(url, file, monitor);

				return file;
	}

	/**
	 * Downloads the URL into a cached temp file (reused on later calls for the
	 * same URL) and copies it to the destination.
	 * @param url the url to download
	 * @param destination If not null, the file to copy the download to.
	 * If this argument is null, a temporary file with a name based on the
	 * url's filename is created.
	 * @param monitor Can be null.  If it is cancelled, a UserCancelledException is thrown.
	 */
	public static File downloadURL(AuthenticatingURL url, File destination, FeedbackMonitor monitor)
		throws Exception {

		// downloadTable maps each URL to its cached temp file, and later calls copy that file
		// again instead of downloading.
		File cachedFile = null;

		// tries to find a pre-cached version of the URL
		if (((File) downloadTable.get(url)) != null) {
			cachedFile = (File) downloadTable.get(url);
		} else {
			// file is not cached, so cache it
			cachedFile = FileManager.createTempFile();

			FileOutputStream out = new FileOutputStream(cachedFile);

			InputStream in = null;

			try {
				// transfers the data from the URL's InputStream
				// to the cache file
				int approxSize = url.getContentLength();
				in = url.getInputStream();
				readInputStream(out, in, monitor, approxSize);

			} catch (Exception e){
				try {
					in.close();
				} catch (Exception e2) { }
				
				try {
					out.close();
				} catch (Exception e2) { }
				throw e;
			}

			try {
				in.close();
			} catch (Exception e) { }

			try {
				out.close();
			} catch (Exception e) { }
			
			// A cancelled download is not cached, so the next call for this URL starts over.
			if (monitor == null || monitor.isCancelled() == false) {
				downloadTable.put(url, cachedFile);
			}
		}

		if (monitor != null && monitor.isCancelled()) {
			throw new UserCancelledException();
		}

		if (destination == null) {

			String urlText = url.toString();
			String suffix = "";
			String root = "";
			if (urlText.length() > 5
				&& urlText.lastIndexOf(".") >= (urlText.length() - 5)) {
				suffix = urlText.substring(urlText.lastIndexOf("."));
				urlText = urlText.substring(0, urlText.length() - suffix.length());
			}

			if (urlText.indexOf("/") != -1) {
				root = urlText.substring(urlText.lastIndexOf("/") + 1);
			} else {
				root = urlText;
			}

			String urlFile = url.getFile();

			root = MiscIO.getFileNameWithoutSuffix(root);
			suffix = MiscIO.getSuffix(urlFile);
			// Removes '%' from the name, so an escaped "my%20file" becomes "my20file".
			root = replaceText(root, "%", "");
			destination = FileManager.createTempFile(null, root, suffix, true);
		}

		if (destination.exists() == false) {
			destination.createNewFile();
		}

		// The cache file itself is never handed out; each caller gets a copy in destination.
		if (!copyFile(cachedFile, destination)) {
			throw new IOException("Could not copy " + cachedFile + " to " + destination);
		}

		return destination;
	}

	public static File downloadURL(URL url, File destination, FeedbackMonitor monitor)
			throws Exception { 
		return downloadURL(new AuthenticatingURL(url), destination, monitor); 
	}


	public static byte[] readInputStream(InputStream in, FeedbackMonitor monitor, int approxSize)
		throws IOException {
		byte[] array = null;
		// os is shared by all callers. The lock keeps one download from resetting or interleaving
		// with another, and toByteArray copies the data before the lock is released.
		synchronized (os) {
			os.reset();
			readInputStream(os, in, monitor, approxSize);
			array = os.toByteArray();
		}
		return array;
	}
	
	public static byte[] download(URL url, FeedbackMonitor monitor) {
		try {
		return download(new AuthenticatingURL(url), monitor);
		} catch (URISyntaxException use) {
			return null;
		}
	}

	/**
	 * Obtains data from a specified URL, returning the data as a byte array, and
	 * optionally showing the progress to the feedback monitor.
	 * @param url Cannot be null.
	 * @param monitor A monitor can be null, in which case no feedback is given to the user.
	 * The monitor is finished when this method returns.
	 */
	public static byte[] download(AuthenticatingURL url, FeedbackMonitor monitor) {
		InputStream in = null;
		try {
			// A negative content length means the size is unknown, and the monitor then shows
			// indeterminate progress.
			int size = url.getContentLength();
			in = url.getInputStream();
			byte[] temp = new byte[4096];
			int tempLen = 1;
			
			// Case 1: Download size couldn't be determined.
			if (size < 0) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
			
				if (monitor != null) {
					monitor.setIndeterminate(true);
				}
				
				while (tempLen > 0) {
					tempLen = in.read(temp, 0, temp.length);
					if (tempLen > 0) {
						out.write(temp, 0, tempLen);
					}
				}
				return out.toByteArray();
			} else {
				// Case 2.  The size was explicitly given.
				int offset = 0;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				
				if (monitor != null) {
					monitor.setProgress(0);
					monitor.setMaximum(size);
				}
				
				while (tempLen > 0) {
					if (monitor != null) {
						monitor.setProgress(offset);
					}
					tempLen = in.read(temp, 0, temp.length);
					if (tempLen > 0) {
						data.write(temp, 0, tempLen);
						offset += tempLen;
					}
				}
				return data.toByteArray();
			}
		} catch (Exception e) {
			// Runtime exceptions pass through; checked ones are logged and rethrown as
			// RuntimeException.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				ErrorManager.println(e);
				throw new RuntimeException("An IO error occurred.");
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (monitor != null) {
				// The monitor is finished on every exit, errors included.
				monitor.finish();
			}
		}
	}

	/**
	 * Reads from 'in', and writes to 'out', closing both streams when the
	 * read times out, fails or is cancelled.
	 */
	public static void readInputStream(
		OutputStream out,
		InputStream in,
		FeedbackMonitor monitor,
		long approxSize)
		throws IOException {
		// The timeout counts from the last read that returned data and is checked only between
		// reads, so a single read that blocks longer than TIME_THRESHOLD is not cut short. On
		// timeout both streams are closed; the monitor is cancelled and this returns normally, or
		// with no monitor an IOException is thrown. Any
		// exception is logged and closes both streams; an IOException is then rethrown, a cancel is not.
		// At normal end of stream neither stream is closed.
		try {
			byte[] buf = new byte[1024];
			int len = 0;
			long progress = 0;
			long lastServerHitTime = System.currentTimeMillis();
			while (len != -1) {
				if (System.currentTimeMillis()
					- lastServerHitTime
					> MiscIO.TIME_THRESHOLD) {
					System.err.println("MiscIO: A file took over "
						+ (System.currentTimeMillis() - lastServerHitTime)
						+ " ms to load.  "
						+ "I was told to stop waiting at "
						+ MiscIO.TIME_THRESHOLD
						+ " ms.  "
						+ "Download aborted.");
					if (out != null) {
						out.close();
					}
					if (in != null) {
						in.close();
					}
					if (monitor != null) {
						monitor.cancel();
					} else {
						throw new IOException("Download aborted.");
					}
					return;
				}
				len = in.read(buf);
				if (len != -1) {
					out.write(buf, 0, len);
					lastServerHitTime = System.currentTimeMillis();
					progress = progress + len;
				}
				if (monitor != null) {
					if (approxSize > 0) {
						monitor.setIndeterminate(false);
						if (monitor instanceof FeedbackPanel) {
							((FeedbackPanel) monitor).getProgressBar().setString(
								((progress / 1024) + " / " + ((approxSize + 1023) / 1024) + " KB"));
						}
						long p2 = progress;
						// Progress is a percentage, not a byte count: 51200 of 102400 bytes gives
						// 50. The long arithmetic keeps p2 * 100 from overflowing an int for
						// downloads over about 21 MB.
						monitor.setProgress((int) ((p2 * 100) / approxSize));
					} else {
						monitor.setIndeterminate(true);
					}
					// A monitor that is done ends the read the same way as a cancelled one.
					if (monitor.isDone()) {
						throw new UserCancelledException();
					}
					if (monitor.isCancelled()) {
						throw new UserCancelledException();
					}
				}
			}
		} catch (Exception e) {
			ErrorManager.println(e);
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (e instanceof IOException) {
				throw (IOException) e;
			}
		}
	}

	public static File readFileFromInputStream(
		File dest,
		InputStream in,
		long length,
		String extension)
		throws IOException {

		if (dest == null) {
			dest = FileManager.createTempFile(null, "temp", extension, true);
		}

		byte[] dataSize = new byte[4096];

		boolean ignoreSize = false;

		if (length <= 0) {
			ignoreSize = true;
		}

		dest.createNewFile();
		FileOutputStream out = new FileOutputStream(dest);
		try {

		int len = 1;

		// With a positive length at most that many bytes are read, without waiting for end of
		// stream: 5000 reads 4096, then 904, then stops. Zero or a negative length reads to end of
		// stream.
		while (len != -1) {
			if (ignoreSize) {
				len = in.read(dataSize, 0, dataSize.length);
			} else {
				len = in.read(dataSize, 0, (int) Math.min(length, dataSize.length));
			}
			if (len != -1) {
				out.write(dataSize, 0, len);
				length = length - len;
			}
			if (length == 0 && !ignoreSize) {
				len = -1;
			}
		}

		} finally {
			out.close();
		}

		return dest;
	}


	/** 
	 * Writes the contents of file to stream.  If the stream is a FileOutputStream,
	 * the data is transferred through its channel, which is closed afterwards.
	 */
	public static void writeFileToOutputStream(File file, OutputStream stream) throws IOException {
		if (file == null) {
			throw new IllegalArgumentException(Strings.getDefaultStrings().getString("IO.CopyNullFileError"));
		}
		
		if (file.length() == 0) {
			// An empty file is only logged; copying goes ahead and writes nothing.
			ErrorManager.println(new IllegalArgumentException("MiscIO: Attempt to write an empty file to an output stream:" + file));
		}
		
		
		FileInputStream fis = null;
		IOException exception = null;
		if (!(stream instanceof FileOutputStream)) {
			try {
				fis = new FileInputStream(file);
				long size = file.length();
				long ctr = 0;
				byte[] buf = new byte[1024];
				int len = 1;
				int zeroCtr = 0;
				while (len != -1) {
					len = fis.read(buf);
					if (len > 0) {
						stream.write(buf, 0, len);
						ctr += len;
					} else if (len == 0) {
						zeroCtr++;
						// for debugging the infinite loop
						if (zeroCtr == 200) {
							System.err.println("MiscIO: writeFileToOuputStream: ctr: " + ctr + " size: " + size + " zeroCtr: " + zeroCtr + " ... ");
							Thread.dumpStack();
							if (ctr == size) {
								return;
							}
						}
					}
				}
			} catch (IOException ex) {
				// The exception is held until fis is closed below, then rethrown.
				exception = ex;
			}
		} else { // file channel-specific implementation
			FileChannel fcsrc = null;
			FileChannel fcdst = null;
			try {
				fis = new FileInputStream(file);
				fcsrc = fis.getChannel();
				// transferFrom writes at position 0 of the destination file whatever its current
				// position. Closing fcdst below also closes the caller's FileOutputStream; the
				// other branch leaves the stream open.
				fcdst = ((FileOutputStream) stream).getChannel();
				fcdst.transferFrom(fcsrc, 0, fcsrc.size());
			} catch (IOException ex) {
				exception = ex;
			} finally {
				if (fcsrc != null) {
					fcsrc.close();
				}
				if (fcdst != null) {
					fcdst.close();
				}
			}
		}
		if (fis != null) fis.close();
		
		if (exception != null) {
			throw exception;
		}
	}
	
	public static void writeURLToOutputStream(URL url, OutputStream stream) throws IOException {
	    // A URL that can't be converted is only printed; nothing is written and no exception
	    // reaches the caller.
	    try {
			writeURLToOutputStream(new AuthenticatingURL(url), stream);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	public static void writeURLToOutputStream(AuthenticatingURL url, OutputStream stream) throws IOException {
		InputStream istream = url.openStream();
		try {
		long ctr = 0;
		byte[] buf = new byte[1024];
		int len = 1;
		int zeroCtr = 0;
		while (len != -1) {
			len = istream.read(buf);
			if (len > 0) {
				stream.write(buf, 0, len);
				ctr += len;
			} else if (len == 0) {
				zeroCtr++;
				// for debugging the infinite loop
				if (zeroCtr == 200) {
					System.err.println("MiscIO: writeURLToOutputStream: ctr: " + ctr + " size: " + ctr + " zeroCtr: " + zeroCtr + " ... ");
					Thread.dumpStack();
				}
			}
		}
		} finally {
			istream.close();
		}
	}
	
    /**
     * On Mac, moves the file into the user's trash.  If that fails, or on
     * other systems, the file is deleted.
     */
    public static void deleteFile(File file) throws IOException {
        if (OSTricks.usingMac) {
            try {
                String trashDir = SystemConfiguration.getUserHomePath() + "/.Trash";
                
                File trashFile = new File(trashDir + "/" + file.getName());

                // Name clashes in the trash get " 2", " 3" and so on appended.
                int ctr = 2;
                while (trashFile.exists()) {
                    trashFile = new File(trashDir + "/" + file.getName()+ " " + ctr);
                    ctr++;
                }
                // renameTo can fail, for example across volumes; the exception is caught below and
                // the file is deleted instead.
                if (!file.renameTo(trashFile)) {
                    throw new Exception(Strings.getDefaultStrings().getString("IO.TrashFileError1") + file.getName() + Strings.getDefaultStrings().getString("IO.TrashFileError2"));
                }
                return;
            } catch (Throwable e) {
            }
        }
        file.delete();
    }
	
    /**
     * Writes the ints to the stream as big-endian bytes.
	 */
	public static void write(OutputStream stream, int[] array) throws IOException {
		// Builds the whole big-endian image, 4 bytes per int, and writes it in a single call.
		byte[] buf = new byte[array.length * 4];
		for (int loop = 0; loop < array.length; loop++) {
			buf[loop * 4] = (byte) ((array[loop] >> 24) & 0xff);
			buf[loop * 4 + 1] = (byte) ((array[loop] >> 16) & 0xff);
			buf[loop * 4 + 2] = (byte) ((array[loop] >> 8) & 0xff);
			buf[loop * 4 + 3] = (byte) ((array[loop] >> 0) & 0xff);
		}
		stream.write(buf);
	}

	public static boolean runJavaExecutable(String executableName, String[] args) {

		Process process = null;
 		return true;

	}

	public static void setSpecialFoldersReadOnly(boolean wantReadOnly) {

		if (!OSTricks.usingWindows) {
			return;
		}

		if (SystemConfiguration.getJavaVersion() < 1.5) {
			return;
		}

		if (wantReadOnly) {

			File desktopDir=new File(SystemConfiguration.desktop);		
			File docs = new File(SystemConfiguration.mydocuments);
			File pics = new File(SystemConfiguration.mypictures);
			File music = new File(SystemConfiguration.mymusic);

			// Only folders that are not writable get the read-only attribute cleared. Each flag
			// records that, so a later call with false restores "+r" on exactly those folders.
			if(!desktopDir.canWrite()){
				desktopSet = setFileAttrib(SystemConfiguration.desktop, "-r");
			}

			if(!docs.canWrite()){
				mydocsSet = setFileAttrib(SystemConfiguration.mydocuments, "-r");
			}

			if(!pics.canWrite()){
				mypicsSet = setFileAttrib(SystemConfiguration.mypictures, "-r");
			}

			if(!music.canWrite()){
				mymusicSet = setFileAttrib(SystemConfiguration.mymusic, "-r");
			}

		} else {
			if (desktopSet) {
				desktopSet = false;
				setFileAttrib(SystemConfiguration.desktop, "+r");
			}

			if (mydocsSet) {
				mydocsSet = false;
				setFileAttrib(SystemConfiguration.mydocuments, "+r");
			}

			if (mypicsSet) {
				mypicsSet = false;
				setFileAttrib(SystemConfiguration.mypictures, "+r");

			}

			if (mymusicSet) {
				mymusicSet = false;
				setFileAttrib(SystemConfiguration.mymusic, "+r");

			}
		}
	}

	/**
	 * State kept between a call with true and the later call with false in the same JVM.
	 */
	static boolean desktopSet = false;
	static boolean mydocsSet = false;
	static boolean mypicsSet = false;
	static boolean mymusicSet = false;

	/**
	 * Runs the Windows attrib command on the canonical path, or on the given path if that can't be
	 * resolved. True means the command started and its output was read to the end.
	 */
	private static boolean setFileAttrib(String file, String attrib) {
		File f = new File(file);
		try {
			file = f.getCanonicalPath();
		}
		catch (IOException e) {
		}
		Runtime runtime = Runtime.getRuntime();
		boolean success = false;
		try {
			Process process = runtime.exec("attrib " + attrib + " \"" +file+"\"");
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = input.readLine()) != null) {
				System.err.println(line);
			}

			input.close();
			success = true;

		} catch (IOException e) {
			System.err.println("IOException setting attrib bits");
		} catch (Exception e) {
			System.err.println("Exception setting attrib bits");
		}

		return success;
	} 

/**
 * Given a list of numbers, such as "[10, 20, 30]", this method
 * will do it's best to parse that into a Double array.  Tokens that
 * are not numbers will throw a number format exception.
 */
public static Double[] parseNumbers(String line) throws NumberFormatException { 
		// Spaces, commas and brackets all separate tokens, so "[]" yields an empty array.
		StringTokenizer st = new StringTokenizer(line, " ,[]"); 
		Double[] list = new Double[st.countTokens()];
		int ctr = 0; 
		while(st.hasMoreTokens()){
			list[ctr++] = new Double(st.nextToken());
		}
		return list;
	}
	
	static boolean canWrite(File f) {
		 boolean canWrite = false;
		 File dir = null;
		 if (f.isDirectory()) {
			 dir = f;
		 }
		 else {
			 dir = f.getParentFile();
		 }
		 // Writability is tested by creating and deleting a real temp file in the directory.
		 try{
			 File temp = File.createTempFile("test", null, dir);
			temp.createNewFile();
			temp.delete();
			canWrite = true;
			}catch (IOException e) {
			}
		 return canWrite;
	}

	/** Utility method to determine whether a file is locked by another process in the OS.
	 * Directories always return 'false'.<br/>
	 * If the lock cannot be obtained, or it overlaps a lock already held by this
	 * program, this method returns 'true'.  Any other error is logged and 'false'
	 * is returned.
	 * 
	 * @param forWriteAccess If true, an exclusive (write) lock is tried, else a shared (read) lock.
	 */
	public static boolean isFileLocked(File file, boolean forWriteAccess) {
		
		if (file.isDirectory()) {
			return false;
		}
		
		boolean ret = true;
				  		
		    RandomAccessFile raf = null;

		    try {

		    	FileLock fileLock = null;
		    	// A shared lock needs a readable channel and an exclusive one a writable channel,
		    	// hence the two open modes. Opening with "rw" creates the file if it does not
		    	// exist.
		    	if (forWriteAccess) {
			    	raf = new RandomAccessFile(file, "rw");
			    	fileLock = raf.getChannel().tryLock();			    		
		    	} else {
			    	raf = new RandomAccessFile(file, "r");
			    	fileLock = raf.getChannel().tryLock(0, Long.MAX_VALUE, true);		    		
		    	}
		    	// tryLock returns null when another process holds a conflicting lock.
		    	if (fileLock == null) {
		    		ret = true;
		    	} else {
		    		// The lock only tests availability, so it is released at once.
		    		fileLock.release();
		    		fileLock.channel().close();
		    		ret = false;
		    	}
		    } catch (OverlappingFileLockException ofle) {
		    	// Thrown when this JVM already holds an overlapping lock on the file.
		    	ret = true;
		    } catch (Throwable t) {
		    	ErrorManager.println(t);
		    	ret = false;
		    } finally {
		    	if (raf != null) {
		    		try {
		    			raf.close();
		    		} catch (IOException ioe) {
		    		}
		    	}
		    }
		
		return ret;
	}

	public static String replaceText(String text, String replace, String with) {
		return replaceText(text, replace, with, true);
	}

	public static String replaceFirstText(String text, String replace, String with) {
		return replaceText(text, replace, with, false);
	}

	public static String replaceText(String text, String replace, String with, boolean multi) {
		int index = 0;
		while (index < text.length()) {
			int oldIndex = text.indexOf(replace, index);
			if (oldIndex != -1) {
				text = text.substring(0, oldIndex) + with + text.substring(oldIndex + replace.length(), text.length());
				// Searching resumes after the inserted text, so a replacement containing the
				// search string is not replaced again: "ab" with "a" to "aa" gives "aab".
				index = oldIndex + with.length();
				if (!multi) {
					index = text.length();
				}			
			}
			else {
				index = text.length();		
			}   
		}
	  return text;
	}

	/**
	 * Replaces a fixed set of special characters with plain ASCII letters and every
	 * other character that is not a space, an ASCII letter or a digit with a space.
	 * If 'stripSpaces', then this method will strip away spaces.  Empty strings can result if
	 * there are only invalid characters.
	 */
	public static String normalize(String string, boolean stripSpaces) {

		// Each character is replaced in place, so the length is unchanged until spaces are
		// stripped: "a-b_c" gives "a b c", or "abc" with stripSpaces.
		char[] array = string.toCharArray();
		for (int loop = 0; loop < array.length; loop++) {
			
			switch (array[loop]) {
				case ' ' :
					break;
				case '\u00a0' :
				case '\u00bb' :
				case '\u00c0' :
				case '\u2026' :
					array[loop] = 'E';
					break;
				case '\u00a1' :
				case '\u00ac' :
				case '\u00bf' :
				case '\u0192' :
				case '\u2206' :
				case '\u221a' :
				case '\u2248' :
					array[loop] = 'A';
					break;
				case '\u00ab' :
					array[loop] = 'C';
					break;
				case '\u00af' :
				case '\u00d9' :
				case '\u00da' :
				case '\u00db' :
				case '\u0131' :
				case '\u02c6' :
				case '\uf8ff' :
					array[loop] = 'o';
					break;
				case '\u00b7' :
				case '\u00c2' :
				case '\u00ca' :
				case '\u201a' :
				case '\u201e' :
				case '\u2021' :
				case '\u2030' :
					array[loop] = 'a';
					break;
				case '\u00b8' :
				case '\u02d8' :
				case '\u02d9' :
				case '\u02da' :
					array[loop] = 'u';
					break;
				case '\u00c1' :
					array[loop] = 'c';
					break;
				case '\u00c3' :
				case '\u00d5' :
				case '\u0152' :
				case '\u0153' :
					array[loop] = 'I';
					break;
				case '\u00c8' :
				case '\u00cb' :
				case '\u00cd' :
				case '\u00ce' :
					array[loop] = 'e';
					break;
				case '\u00cc' :
				case '\u00cf' :
				case '\u00d3' :
				case '\u00d4' :
					array[loop] = 'i';
					break;
				case '\u00d2' :
					array[loop] = 'n';
					break;
				case '\u00f7' :
				case '\u00ff' :
				case '\u2018' :
				case '\u2019' :
				case '\u201c' :
				case '\u201d' :
					array[loop] = 'O';
					break;
				case '\u0178' :
				case '\u2039' :
				case '\u2044' :
				case '\u20ac' :
					array[loop] = 'U';
					break;
				case '\u02c7' :
				case '\u02dd' :
					array[loop] = 'y';
					break;
				case '\u2014' :
					array[loop] = 'N';
					break;
				case '\u203a' :
					array[loop] = 'Y';
					break;
				default :
					// Anything else that is not a digit or an ASCII letter becomes a space.
					if (!Character.isDigit(array[loop]) && (array[loop] < 'A' || array[loop] > 'Z') && (array[loop] < 'a' || array[loop] > 'z')) {
						// Character.isDigit accepts non-ASCII digits too, so those are kept.
						array[loop] = ' ';
					}
					break;
			}
		}
		String ret = new String(array);
		if (stripSpaces) {
			ret = MiscIO.replaceText(ret, " ", ""); 
		} 
		return ret;
	}

	/** 
	 * Given a file 'f', this method returns 'f' itself if it does not exist.
	 * Otherwise the trailing number of the file's name (without suffix) is
	 * replaced by the first number, starting at 2, that gives a file which
	 * does not exist in the same directory.  The number is padded with leading
	 * zeros to the width of the original number.  If the name has no trailing
	 * number, a ' ' followed by the number is appended to the name.
	 */
	public static File getUniqueFile(File f) {
		
		String name = getFileNameWithoutSuffix(f);
        int pos=name.length()-1;
		
	    String number = "";
	    String other = "";
	    boolean leftDigitsYet = false;

	    // Splits the name into its trailing digits and everything before them: "img007" gives
	    // number "007" and other "img".
	    for (;pos>=0;pos--){
	      char ch = name.charAt(pos);

	      // Still in the trailing digits
	        if (Character.isDigit(ch) && !leftDigitsYet){
	          number = ch + number;
	        }
	        // Everything left of the trailing digits
	        else {
	          other = ch + other;
	          leftDigitsYet = true;
	        }
	    }
 
	    // The suffix is whatever of the full name follows that base, period included, e.g. ".jpg".
	    String suffix = f.getName().substring((other + number).length());

        int counter=1;
        int numberStringSize = number.length();
         
        if (numberStringSize > 0){
        	 try { 
					Integer.parseInt(number);
				} catch(Exception e){
				}
        } else {
			other = other + " ";	// add a separator between the original name and the number
        }
        
        File newFile = f;
        
		// Numbering always starts at 2 whatever the original number was: if "img007.jpg" exists,
		// "img002.jpg", "img003.jpg" and so on are tried. Without a trailing number, "report.txt"
		// becomes "report 2.txt".
		while (newFile.exists()) {
			counter++;
			// Pads the number with leading zeros
			String numberAddition = Integer.toString(counter);
			while (numberAddition.length() < numberStringSize) {
				numberAddition = "0" + numberAddition;
			}
			newFile = new File(f.getParentFile(), other + numberAddition + suffix);
		}

		return newFile;
	}

	/** 
	 * Copies src to dst.  Returns false, after logging the error, if src
	 * doesn't exist, is empty, or the copy fails.
	 */
	public static boolean copyFile(File src, File dst) {
		try {
			// Refuse to copy missing or empty files
			if (! src.exists() || src.length() == 0) {
				System.err.println("src.exists() = " + src.exists());
				System.err.println("src.length() = " + src.length());

				throw new FileNotFoundException(src.getAbsolutePath());	
			}

			copyFile(src, dst, null, "Moving file");
			
		} catch (FileNotFoundException fnfe) {
			ErrorManager.println(fnfe);
			return false;
		} catch (IOException ioe) {
            ErrorManager.println(ioe);
            return false;
		}
		return true;
	}
	
	/**
	 * Copies a file src to dest, keeping the FeedbackMonitor updated.
	 * If the copy fails or is cancelled, dst is deleted.
	 * @param src The file to be cloned.  Cannot be null.
	 * @param dst The file name of the clone.  Must have a valid parent, already existing
	 * directory.
	 * @param feedbackMonitor Can be null.
	 * @param msg Can be null if 'feedbackMonitor' is null.
	 */
	public static void copyFile(File src, File dst, FeedbackMonitor feedbackMonitor, String msg) throws FileNotFoundException, IOException {
		IOException exception = null;
		
		if (feedbackMonitor != null) {
			feedbackMonitor.setNote(msg);
			feedbackMonitor.setIndeterminate(false);
			// Progress is counted in kilobytes: the maximum is the length in KB and each read of
			// up to 1024 bytes advances it by one, so the count is approximate when reads come
			// back short.
			feedbackMonitor.setMaximum((int) (src.length() / 1024));
			feedbackMonitor.setProgress(0);
		}

		// Throws IOException if dst's parent directory does not exist.
		dst.createNewFile();

		OutputStream out = new FileOutputStream(dst);
		InputStream in;
		try {
			in = new FileInputStream(src);
		} catch (IOException e) {
			out.close();
			throw e;
		}
		
		try {
			byte[] buf = new byte[1024];
			
			int len;
			int ctr = 0;
			
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				if (feedbackMonitor != null) {
					if (feedbackMonitor.isCancelled()) {
						throw new UserCancelledException();
					}
					feedbackMonitor.setProgress(ctr++);
				}
			}
		} catch (IOException ioe) {
			exception = ioe;
		} catch (Exception e) {
			// Other exceptions, including UserCancelledException, are wrapped so that dst is
			// deleted below as for an IO failure.
			exception = new IOException(e.getMessage());
		} finally {
			in.close();
			out.close();
		}

		if (exception != null) {
			dst.delete();
			throw exception;
		}
	}
	
	public static boolean areFilesEqual(File a, File b) {
		// Different lengths decide without reading either file.
		if (a.length() != b.length()) {
			return false;
		}
		try {
			return areFilesEqual(new AuthenticatingURL(a.toURI()), new AuthenticatingURL(b.toURI()));
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean areFilesEqual(AuthenticatingURL a, AuthenticatingURL b) {
		try {
			InputStream ai = a.openStream();
			InputStream bi = b.openStream();
			return areStreamsEqual(ai, bi);
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean areStreamsEqual(InputStream a, InputStream b) {
		try {
			do {
				int cha = a.read(); 
				int chb = b.read();
				// Stops at the first differing byte or at end of stream. The result is true only
				// when both streams end on the same read. Any exception counts as unequal.
				if (! (cha == chb && cha != -1 && chb != -1)) {
					a.close();
					b.close();
					return (cha == chb);
				}
			} while (true);
		} catch (Exception e) {
			return false;
		}
	} 
	
	/**
	 * Writes a byte array to a temporary file and returns that file,
	 * or null if the temporary file could not be created.
	 */
	public static File dumpBytes(byte[] data) {
		File f = null;
		try {
			f = FileManager.createTempFile();
			FileOutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return f;
	}	
	
    public static File getMediaDirectory(String key) {
        File dir = _getMediaDirectory(key);
        
        // override the folder with a subfolder named
        // in its index.properties file
        File fileLocal = new File(dir, "index.properties");
        // When dir is null this reads index.properties from the working directory and takes the
        // value as a path by itself. The override applies only if that folder exists.
        if (fileLocal.exists() && fileLocal.canRead()) {
            try {
                Strings strings = Strings.getLoadStrings(fileLocal, null);
                String value = strings.get(key + ".directory");
                if (value != null) {
                    File newfile = null;
                    if (dir == null) {
                        newfile = new File(strings.get(key + ".directory"));
                    }
                    else {
                        newfile = new File(dir, strings.get(key + ".directory"));
                    }
                    if (newfile.exists()) {
                        dir = newfile;
                    }
                }
            } catch (Exception e) {
            }
        }
        return dir;
    }
    
    private static File _getMediaDirectory(String key) {
		File folder = null;
		// On Windows, mediaDirectory/key is used when it is a readable directory; otherwise, and
		// on other systems, findFile searches for the folder.
		if (OSTricks.usingWindows) {
	        // On Windows, look in the configured media directory first
	        String path = null;
	        if (SystemConfiguration.mediaDirectory != null) {
				path = SystemConfiguration.mediaDirectory + File.separator + key;
	        }
	        if (path != null) {
	            File f = new File(path);
	            if (f.exists() && f.canRead() && f.isDirectory()) {
	                folder = f;
	            }
	        }
	    }
		
        // Otherwise search for the folder
        if (folder == null) {
			PrintStream output =
			    previousMediaDirectorySearches.contains(key) ? null : System.out;
			folder = findFile(key, output);
			previousMediaDirectorySearches.add(key);
        }
		
		if (folder == null) {
            return null;
        }
        
		if (folder != null && !folder.exists()) {
			folder = null;
		}
		
		return(folder);
	}
	
	public static void convertLineFeeds(File file) {
      try {
		  File temp = FileManager.createTempFile();
		  // The original is copied aside first because the writer below truncates file before
		  // reading starts.
		  copyFile(file, temp);
		  
	      BufferedReader in = new BufferedReader(new FileReader(temp));
	      BufferedWriter out = new BufferedWriter(new FileWriter(file));
	      String sep = SystemConfiguration.getLineSeparator();

          String line;
          // readLine accepts \n, \r and \r\n, so every ending becomes the platform separator, and
          // a last line without one gains it.
          while ((line = in.readLine()) != null) {
            out.write(line + sep);
          }
        in.close();
        out.close();

       } catch (IOException e) {
       }
  	}

	public static boolean isValidFileName(File file) {
		return isValidFileName(file.getName());
	}
	
	public static boolean isValidFileName(String file) {
		if(file.indexOf("/")!=-1) return false;
		if(file.indexOf(":")!=-1) return false;
		if(file.indexOf("*")!=-1) return false;
		if(file.indexOf("?")!=-1) return false;
		if(file.indexOf("\"")!=-1) return false;
		if(file.indexOf("<")!=-1) return false;
		if(file.indexOf(">")!=-1) return false;
		if(file.indexOf("|")!=-1) return false;
		return true;
	}
	
	/**
	 * This method will call File.isDirectory(), preceding it with 
	 * a check for null and whether the file exists.  If 'checkCanRead'
	 * then the directory is checked to see if it can be read.
	 * Directories whose contents can't be listed return false.
	 */
	public static boolean isDirectory(File file, boolean checkCanRead) {
		if (file == null) {
			return false;
		}

		if (! file.exists()) {
			return false;
		}
		
		if (checkCanRead) {
			if (! file.canRead()) {
				return false;
			}
		}
		
		if (! file.isDirectory()) {
			return false;
		}

		// list() returns null when the directory's contents can't be read.
		if (file.list() == null) {
			return false;
		}
		
		return true;
	}

	/** 
	 * Returns whether the file is a link.
	 * <ol>
	 * <li>Win: the file name ends with ".lnk".
	 * <li>Mac: the file is an alias.
	 * <li>Linux: the canonical file differs from the file.
	 * </ol>
	 * On other systems this returns false.
	 */
	public static boolean isLink(File f) {
		
		if (OSTricks.usingWindows) {
			return (f.getPath().endsWith(".lnk"));
		} else if(OSTricks.usingMac) {
			return MacIO.isAlias(f);
		} else if (OSTricks.usingLinux) {
			try {
				// Any path whose canonical form differs from it counts as a link.
				File cfile = f.getCanonicalFile();
				if (cfile == null || cfile.equals(f)) {
					return false;
				} else {
					return true;
				}
			} catch (IOException e) {
				return false;
			}
		} else {
			return false;
		}
	}	

	// Resolved links, keyed by the link's absolute path
	private static Hashtable linkFileTable = new Hashtable();

	/**
	 * Synchronized so the lookup and the put on linkFileTable happen together for each link.
	 * Entries are never removed, so a link keeps its first resolved target for the life of the
	 * JVM.
	 */
	public static synchronized BetterFile resolveLink(File file) {
	    long now = System.currentTimeMillis();

	    File returnFile = null;
	    boolean exists = false;
	    if(isLink(file)) {
		File cachedLink = (File)linkFileTable.get(file.getAbsolutePath());
		if(cachedLink != null) {
			return BetterFile.getBetterFile(cachedLink);
		}
		if(OSTricks.usingWindows) {
			returnFile = WinJNI.resolveLink(file);
		} else if(OSTricks.usingMac) {
			returnFile = MacIO.resolveAlias(file);
		} else if(OSTricks.usingLinux) {
			try {
				returnFile = file.getCanonicalFile();
			} catch(IOException e) {
			}
		}
		if(returnFile != null) {
			returnFile = new BetterFile(returnFile);
		}
		if(returnFile != null) {
			linkFileTable.put(file.getAbsolutePath(), returnFile);
			linkFileTable.put(returnFile.getAbsolutePath()+".exists", new Boolean(exists));
		}
	    }
		return BetterFile.getBetterFile(returnFile);
	}

	/**
	* The method will resolve any environment variables in a path, specifically those
	* used in Strings like %windir%.  This is only done on Windows.
	* So if the user's environment variable windir is say /bogus/bogus, the String
	* "%windir%/lastweek/cheetos" will be expanded to be "/bogus/bogus/lastweek/cheetos".
	**/
   public static String resolvePath(String path) {
		if (OSTricks.usingWindows) { 
			final char sep = '%'; // Separator
		    if (path.indexOf(sep) != -1) {
		    	StringBuffer result = new StringBuffer();
		    	StringBuffer sb = new StringBuffer();
		    	boolean inEnv = false;
		    	// Text between a pair of '%' is replaced by that environment variable:
		    	// "%windir%\x" gives its value followed by "\x". An unclosed "%abc" keeps "abc"
		    	// without the '%'.
		    	for (int i=0;i<path.length();i++) {
		    		char ch = path.charAt(i);
		    		if (ch == sep) {
		    			if (sb.length() > 0) {
		    				result.append(System.getenv(sb.toString()));
		    				sb = new StringBuffer();
		    				inEnv = false;
		    			} else {
			    			inEnv = true;
		    			}
		    		} else if (inEnv) {
		    			sb.append(ch);
		    		} else {
		    			result.append(ch);
		    		}
		    	}
	    		if (sb.length() > 0) {
	    			result.append(sb);
	    		}
		    	return result.toString();
		    }
		}
		return path;
	 }
	
	/** 
	 * Returns 'A' number representing a CRC or 'cyclic-redundancy-check' 
	 * value of the input filecontents.
	 */
	public static long getCRC(File file) {
		if (file.exists() && file.canRead()) {
			try {
				return getCRC(new FileInputStream(file));
			} catch (Exception e) {
				return -1;
			}
		} else {
			return -1;
		}
	} 
	
	/** 
	 * Returns 'A' number representing a Cyclic Redundancy-Check 
	 * value of the input stream.
	 */
	public static long getCRC(InputStream istream) {
		// -1 marks failure; a CRC32 value is never negative, so it cannot clash.
		long ret = -1;
		try {
			CheckedInputStream check = new CheckedInputStream(istream, new CRC32());
			byte[] tempBuf = new byte[128];
			while(check.read(tempBuf) >= 0) {
			}
			ret = check.getChecksum().getValue();
			// Closing the checked stream also closes istream.
			check.close();
		} catch (IOException e) {
		}		
		return ret;
	}
	  
} // com.t4l.io.MiscIO
