/*
 * Holds the media server's shared state and fetches its catalogue. initialize starts an
 * AvailabilityTester thread that writes the registration values, status and availability flags
 * kept here, and isAvailable blocks until that thread finishes. getQueryBase combines the server
 * address with those values. listChildren turns a local media folder into a category query,
 * fetches it through parseURL, which caches each reply in a temp file, and wraps the parsed items.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.SystemConfiguration;
import com.t4l.Utilities;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.job.Job;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class MediaServer
{
    /**
     * Made once per class load by Utilities.getPassword(8) and sent as the id parameter of every
     * query.
     */
    private static final String ID = Utilities.getPassword(8);

    /** The system property that names the media server's address. */
    public static final String SERVER_PROPERTY = "com.t4l.mediaserver.server";

    /** The roaming preference read when the system property is not set. */
    public static final String SERVER_PREFERENCE = "mediaserver.server";

    /**
     * The media server's address, ending in "/", from SERVER_PROPERTY or else
     * SERVER_PREFERENCE; null when neither is set.
     */
    public static String getServer()
    {
        String s = System.getProperty(SERVER_PROPERTY);
        if ((s == null || s.trim().length() == 0) && PreferenceManager.roaming != null)
            s = PreferenceManager.roaming.getString(SERVER_PREFERENCE, null);
        if (s == null || s.trim().length() == 0)
            return null;
        s = s.trim();
        // The trailing slash is needed because getQueryBase appends "query.xml?" straight after
        // the address.
        return s.endsWith("/") ? s : s + "/";
    }

    /**
     * Written by AvailabilityTester.run before its validate request; URLs built earlier carry
     * these initial values.
     */
    static String regHash = "";
	static String regTrim = "";
	static int days_till_exp = -1;

	public static final long thresholdErrorWait = 2500;

	public static String getQueryBase()
    {
		return getQueryBase("library");
	}

    public static String getCategoryBase()
    {
		return (getQueryBase() + "&category=library");
	}

	public static String getThemesBase()
    {
		return getQueryBase("themes");
	}

    /**
     * The locale goes in through Locale.toString, as in en_US. The regcode and appID values are
     * whatever the last availability check stored.
     */
    public static String getQueryBase(String root_cat)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(getServer());
        buf.append("query.xml?");
        buf.append("&id=");
        buf.append(ID);
        buf.append("&locale=");
        buf.append(Locale.getDefault());
		buf.append("&root_cat=");
		buf.append(root_cat);
		buf.append("&regcode=");
		buf.append(regHash);
		buf.append("&appID=");
		buf.append(regTrim);

		return buf.toString();
    }

	public static void initialize(ApplicationFrame frame,
								  String regcode)
	{
		if (availabilityTested)
			return;

		// Without an address the server counts as not connected.
		if (getServer() == null)
		{
			status = STATUS_UNCONNECTED;
			availabilityTested = true;
			return;
		}

		// The check runs on its own thread, so this call returns at once; callers that need the
		// answer wait in isAvailable.
		Job checker = new AvailabilityTester(regcode, frame);
		Thread t = new Thread(checker);
		t.start();
	}

	/**
	 * Maps each fetched URL to the temp file that holds its raw reply; entries stay until reset.
	 */
	private static Hashtable urlCache = new Hashtable();

	static public int STATUS_OK = 0;
	static public int STATUS_ERROR = 1;
	static public int STATUS_EXPIRED = 2;
	static public int STATUS_UNCONNECTED = 3;
	static public int STATUS_UNKNOWN = 4;

	static int status = STATUS_UNKNOWN;
	public static Locale locale = Locale.getDefault();

	/**
	 * Volatile so that the loop in isAvailable sees the tester thread's final write.
	 */
	static volatile boolean availabilityTested = false;
	static boolean availabilityResult = false;
	/**
	 * Polls every 50 ms until a check started by initialize completes. It is synchronized, so
	 * concurrent callers wait one at a time, and an interrupt only yields.
	 */
	public static synchronized boolean isAvailable()
	{
		while (!availabilityTested)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				Thread.yield();
			}
		}

		return availabilityResult;
	}
	public static boolean isTested()
	{
		return availabilityTested;
	}

	public static int getDaysToExpiration()
	{
		return days_till_exp;
	}

	public static int getStatus()
	{
		return status;
	}

	/**
	 * Queries the folder's path under the media directory. It uses the library's server root when
	 * both library and parentObject are given, and the default root otherwise. Returns null if the
	 * folder lies outside the media directory or the caller cancels.
	 */
	public static ResourceObject[] listChildren(LibraryPanel library,
												File file,
												ResourceObject parentObject,
												SortedListModel lm,
												Cancellable cancellable,
												Vector ignorableNames)
	{
		String mediaServerRoot = library.getMediaServerRoot(parentObject);
		String epath = getEncodedMediaPath(library, file, parentObject);
		if (epath == null)
			return null;

		URL url = null;
		try
		{
			if ((library != null) && (parentObject != null))
			{
			    StringBuffer urlBuf = new StringBuffer();
			    urlBuf.append(getQueryBase(mediaServerRoot));
			    urlBuf.append("&category=");
			    urlBuf.append(epath);
				url = new URL(urlBuf.toString());
			}
			else
            {
                StringBuffer urlBuf = new StringBuffer();
                urlBuf.append(getQueryBase());
                urlBuf.append("&category=");
                urlBuf.append(epath);
                url = new URL(urlBuf.toString());
            }
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		ResourceObject[] children = null;

		Vector items = parseURL(url, parentObject);
		// with a list model, items are added to it directly and null is returned
		if (lm != null)
		{
			// Cancellation is checked before and after the name filter; items already added to lm
			// stay there.
			for (int i = 0; i < items.size(); i++)
			{
				if ((cancellable != null) && (cancellable.isCancelled()))
					return null;

				ExtendedURL eu = (ExtendedURL)items.get(i);
				boolean add = true;

				// skip items whose category name is in the ignorable list
				if (eu.get("category_name") != null)
				{
					// Names are lower-cased before the lookup, so ignorableNames must hold
					// lower-case entries.
					String cname = (String)eu.get("category_name");
					if ((ignorableNames != null) && (ignorableNames.contains(cname.toLowerCase())))
						add = false;
				}

				if (add)
				{
					if ((cancellable != null) && (cancellable.isCancelled()))
						return null;

				    MediaServerLibraryObject lo = new MediaServerLibraryObject(library, (ExtendedURL)items.get(i));
					lo.setParent(parentObject);
					library.addToList(lm, lo, null);
				}
			}
		}
		else
        {
            // One child per parsed item, in reply order; a cancel returns null rather than a
            // partial array.
            children = new ResourceObject[items.size()];
            for (int i = 0; i < children.length; i++)
            {
				if ((cancellable != null) && (cancellable.isCancelled()))
					return null;

                MediaServerLibraryObject lo = new MediaServerLibraryObject(library, (ExtendedURL)items.get(i));
                lo.setParent(parentObject);
                children[i] = lo;
            }

			if ((cancellable != null) && (cancellable.isCancelled()))
				return null;
        }

		return children;
   }

   /**
    * Gives the file's path relative to the media base, with "/" separators and query escaping.
    * With separator "/", media directory "/media" and root "themes", the base is "/media/themes",
    * and "/media/themes/Sea Life" yields "Sea+Life". A file outside the base gives null.
    */
   public static String getEncodedMediaPath(LibraryPanel library,
											File file,
            								ResourceObject parentObject)
   {
		boolean check = false;
		String mediaServerRoot = library.getMediaServerRoot(parentObject);
		String p = file.getAbsolutePath();
		String sep = SystemConfiguration.getFileSeparator();
		String path = null;

		String mediaDir = SystemConfiguration.mediaDirectory;
		if (!mediaServerRoot.equalsIgnoreCase("library"))
		{
			if (!mediaDir.endsWith(sep))
				mediaDir = mediaDir + sep;

			mediaDir = mediaDir + mediaServerRoot;
		}

		// A trailing separator is dropped so the base can equal the shortened paths below, which
		// end without one.
		if (mediaDir.endsWith(sep))
			mediaDir = mediaDir.substring(0, mediaDir.length()-1);

		// walk up the path until it matches the media directory
        while (p != null)
		{

			if (p.equalsIgnoreCase(mediaDir))
			{
				check = true;

				path = file.getAbsolutePath();
				if (path.length() > p.length())
				{
					path = path.substring(p.length()+1, path.length());
					path = MiscIO.replaceText(path, sep, "/", true);
				}
				else
					path = p;

				break;
			}

			// Once p is no longer than the base and still doesn't match, no shorter prefix can
			// match, so the walk stops.
			if ((p.lastIndexOf(sep) > 0) && (p.length() > mediaDir.length()))
				p = p.substring(0, p.lastIndexOf(sep));
			else
			{
				p = null;
				break;
			}
		}

		if (path == null)
			return null;

		// scrub and prepare for URL
		return encodeQueryValue(path);
    }

	/**
	 * Escapes a value for a media server query URL: "%", "&" and "#" become "%25", "%26" and
	 * "%23", spaces become "+" and apostrophes are backslash-escaped. For example "Kid's #1"
	 * becomes "Kid\'s+%231".
	 */
	public static String encodeQueryValue(String value)
	{
		// "%" must be escaped first; otherwise the "%" in "%26" and "%23" would be escaped again
		// into "%2526" and "%2523".
		String epath = MiscIO.replaceText(value, "%", "%25");
		epath = MiscIO.replaceText(epath, "&", "%26");
		epath = MiscIO.replaceText(epath, "#", "%23");
		epath = MiscIO.replaceText(epath, " ", "+");
		epath = MiscIO.replaceText(epath, "'", "\\'");

		return epath;
	}

	/**
	 * The first call for a URL copies the reply into a cached temp file, and later calls parse
	 * that file. A failed fetch is not cached, so the next call retries, and a ConnectException
	 * also clears availabilityResult. Returns the items found, which may be none.
	 */
	public static Vector parseURL(URL url, ResourceObject parentObject)
    {
		Vector results = new Vector();
		File cacheXML = null;

		if (urlCache.get(url) == null)
		{
			AuthenticatingURL aurl = null;
			BufferedWriter writer = null;
			BufferedReader reader = null;
			try
			{
				aurl = new AuthenticatingURL(url);
				File temp = FileManager.createTempFile();
				writer = new BufferedWriter (new FileWriter(temp, true));
				reader = new BufferedReader(new InputStreamReader(aurl.openStream(),"ISO-8859-1"));
				String line = reader.readLine();
				while (line != null)
				{
					line = line + "\n";
					writer.write(line);
					line = reader.readLine();
				}
				reader.close();
				writer.close();
				aurl.close();
				urlCache.put(url, temp);
				cacheXML = temp;
			}
			catch (Exception e)
			{
				try { if (reader != null) reader.close(); } catch (Exception x) {}
				try { if (writer != null) writer.close(); } catch (Exception x) {}
				try { if (aurl != null) aurl.close(); } catch (Exception x) {}
				ErrorManager.println(e);
				if (e instanceof ConnectException)
					availabilityResult = false;
				return results;
			}
		}
		else
		{
			cacheXML = (File)urlCache.get(url);
		}

		BufferedReader br = null;
		try
		{
			br = new BufferedReader (new FileReader(cacheXML));
			ExtendedURL eu = null;
			// A root query is spotted by "category=root" anywhere in the URL. It turns each
			// <category> line into a query for that category and skips <subcategory> blocks, while
			// other queries parse those blocks. <image> blocks are parsed in both.
			boolean isRootQuery = (url.toString().indexOf("category=root")!=-1);

			String parent = null;
			String line = br.readLine();
			while (line != null)
			{
				line = line.trim();

				if (line.startsWith("<category"))
				{
					parent = parseTag(line);
					if (isRootQuery)
					{
						eu = new ExtendedURL(new URL(getQueryBase() + "&category=" + parent));
						eu.setName(parent);
						eu.put("parent", parentObject);
						results.add(eu);
					}
				}
				else if (line.startsWith("<subcategory"))
				{
					if (!isRootQuery)
					{
						String k = "";
						// The opening tag's own line is not kept, so a block's fields must sit on
						// the lines after it. If the file ends right after the tag, readLine gives
						// null and the catch below returns the items gathered so far.
						line = br.readLine().trim();
						while ((line != null) && (!line.startsWith("</subcategory>")))
						{
							k = k + line + "\n";
							line = br.readLine();
							if (line != null)
								line = line.trim();
						}

						eu = parseKeys(k);
						if (eu != null)
						{
							if (parentObject != null)
								eu.put("parent", parentObject);
							results.add(eu);
						}
					}
				}
				else if (line.startsWith("<image>"))
				{
					String k = "";

					line = br.readLine().trim();
					while ((line != null) && (!line.startsWith("</image>")))
					{
						k = k + line + "\n";
						line = br.readLine();
						if (line != null)
							line = line.trim();
					}

					eu = parseKeys(k);
					if (eu != null)
					{
						if (parentObject != null)
							eu.put("parent", parentObject);
						results.add(eu);
					}
				}
				line = br.readLine();
			}

			return results;
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return results;
		}
		finally
		{
			try { if (br != null) br.close(); } catch (IOException x) {}
		}
	}

	/**
	 * For <category name="Animals" id="3"> this gives "Animals"; a line without two quotes makes
	 * substring throw and yields null.
	 */
	private static String parseTag(String s)
    {
		try
		{
			// returns the first quoted attribute value of the tag
			String n = s.substring(s.indexOf("\"") + 1);
			n = n.substring(0, n.indexOf("\""));
			return n;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads <key>value</key> lines into a map. A value may span lines, which are joined with
	 * nothing between, so "<desc>big" then "cat</desc>" stores "bigcat". A "src" entry points the
	 * item at that URL and an "id" entry at a category query. With neither, the result is null,
	 * which callers drop.
	 */
	private static ExtendedURL parseKeys(String keys)
    {
		try
		{
			Hashtable hashtable = new Hashtable();
			BufferedReader br = new BufferedReader(new StringReader(keys));
			String nextLine = br.readLine();
			String key = null, data = null;
			String current = "";
			while (nextLine != null)
			{
				current = current + nextLine;
				current = current.trim();
				if (key == null)
				{
					if ((current.length() > 0) && (current.charAt(0) == '<'))
					{
						current = current.substring(1);
						key = current.substring(0, current.indexOf(">"));
						current = current.substring(key.length() + 1);
					}
				}

				if (current.indexOf("</"+key+">") != -1)
				{
					data = current.substring(0, current.indexOf("</"+key+">"));
					// Values starting with "http:/" get "+" for spaces so they can serve as URLs.
					if (data.startsWith("http:/"))
						data = MiscIO.replaceText(data, " ", "+");
					hashtable.put(key, data);
					current = "";
					key = null;
				}

				nextLine = br.readLine();
			}

			// determine destination
			if (hashtable.get("src") != null)
			{
				if (hashtable.get("src") == null)
					return null;

				ExtendedURL eu = new ExtendedURL(new URL((String)hashtable.get("src")));
				Enumeration e = hashtable.keys();
				String k = null;
				while (e.hasMoreElements())
				{
					k = (String)e.nextElement();
					eu.put(k, hashtable.get(k));
				}

				if (hashtable.get("name") != null)
					eu.setName((String)hashtable.get("name"));

				return eu;
			}
			else if (hashtable.get("id") != null)
			{
				ExtendedURL eu = new ExtendedURL(new URL(getQueryBase() + "&category=" + hashtable.get("id")));
				Enumeration e = hashtable.keys();
				String k = null;
				while (e.hasMoreElements())
				{
					k = (String)e.nextElement();
					eu.put(k, hashtable.get(k));
				}

				if (hashtable.get("name") != null)
					eu.setName((String)hashtable.get("name"));

				if (hashtable.get("category_name") != null)
					eu.put("category_name", hashtable.get("category_name"));

				if (hashtable.get("icon") != null)
					eu.put("icon", hashtable.get("icon"));

				return eu;
			}
			else
				return null;
		}
		catch (IOException e)
		{
			ErrorManager.println(e);
			throw new RuntimeException(Strings.getDefaultStrings().getString("LibraryPanel.ImageRetrieveError"));
		}
	}

	/**
	 * Clears the reply cache and the tested flag, then checks again with no frame and a null code.
	 * Any new check therefore runs with the "trial" values and starts no notifier.
	 */
	public static void reset()
    {
		urlCache.clear();
		availabilityTested = false;
		initialize(null, null);
	}
}
