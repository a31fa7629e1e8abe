package com.t4l.swing.library;

import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.util.ExternalResourceBundle;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps the search words of library files by absolute path, so that a search
 * over the same folders does not read every listing and index.properties
 * again. An entry is built from the disk the first time its path is asked
 * for.
 */
public class SearchCache
{
	private static Hashtable entries = new Hashtable();

	/**
	 * The words a file is found by, and for a folder the paths of its
	 * children.
	 */
	public static class SearchEntry
	{
		Vector searchWords;
		String[] childrenKeys;

		SearchEntry(Vector searchWords, String[] childrenKeys)
		{
			this.searchWords = searchWords;
			this.childrenKeys = childrenKeys;
		}

		public Vector getSearchWords()
		{
			return searchWords;
		}

		/**
		 * The absolute paths of the children of a folder, or null for a file.
		 */
		public String[] getChidrenKeys()
		{
			return childrenKeys;
		}
	}

	/**
	 * Returns the entry of the file at this absolute path, or null when the
	 * file does not exist.
	 */
	public static SearchEntry getSearchEntry(String path)
	{
		if (path == null)
			return null;
		SearchEntry entry = (SearchEntry) entries.get(path);
		if (entry != null)
			return entry;
		File f = new File(path);
		if (!f.exists())
			return null;
		entry = new SearchEntry(getSearchWords(f), getChildrenKeys(f));
		entries.put(path, entry);
		return entry;
	}

	private static String[] getChildrenKeys(File f)
	{
		if (!f.isDirectory() || MiscFile.isBundle(f))
			return null;
		File[] list = f.listFiles();
		Vector keys = new Vector();
		if (list != null)
		{
			for (int i = 0; i < list.length; i++)
			{
				String name = list[i].getName();
				if (!list[i].isHidden() && !name.startsWith(".") && list[i].canRead()
						&& !name.equalsIgnoreCase("index_icon.png")
						&& !name.equalsIgnoreCase("index_icon.hng")
						&& !name.equals("index.properties"))
				{
					keys.add(list[i].getAbsolutePath());
				}
			}
		}
		return (String[]) keys.toArray(new String[keys.size()]);
	}

	/**
	 * The words of the file's entry in the index.properties of its folder
	 * (its name and its ".keys" list), or else the file name, the name
	 * without suffix, and its space and underscore pieces.
	 */
	private static Vector getSearchWords(File f)
	{
		String filename = f.getName();
		Vector searchWords = new Vector();
		File rf = new File(f.getParentFile(), "index.properties");
		if (f.getParentFile() != null && rf.exists() && rf.canRead())
		{
			ResourceBundle res = ExternalResourceBundle.getBundle(rf, Strings.preferenceLocale);
			try
			{
				String localized = res.getString(filename);
				searchWords.add(filename);
				searchWords.add(localized);
				String keys = res.getString(filename + ".keys");
				StringTokenizer st = new StringTokenizer(keys, ",");
				while (st.hasMoreTokens())
				{
					searchWords.add(st.nextToken().trim());
				}
			}
			catch (Throwable e)
			{
			}
		}
		if (searchWords.isEmpty())
		{
			String name = MiscIO.getFileNameWithoutSuffix(filename);
			searchWords.add(filename);
			searchWords.add(name);
			if (name.indexOf(" ") != -1)
			{
				StringTokenizer st = new StringTokenizer(name, " ");
				while (st.hasMoreTokens())
				{
					searchWords.add(st.nextToken().trim());
				}
			}
			if (name.indexOf("_") != -1)
			{
				StringTokenizer st = new StringTokenizer(name, "_");
				while (st.hasMoreTokens())
				{
					searchWords.add(st.nextToken().trim());
				}
			}
		}
		return searchWords;
	}
}
