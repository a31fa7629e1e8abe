package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.P4LBrowser;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * The online picture library (see Pics4Learning) in the media library. The
 * top level object lists the pictures of the library's front page, a search
 * lists the pictures the library finds for the query, and each picture is a
 * single entry whose thumbnail is the library's own.
 */
public class Pics4LearningLibraryObject extends MediaServerLibraryObject
{
	/** True for the top level object, whose address is the library's address. */
	boolean root = false;

	public Pics4LearningLibraryObject(LibraryPanel library)
	{
		super(library, (ExtendedURL) null);
		URL server = Pics4Learning.getServerURL();
		if (server != null)
		{
			url = new ExtendedURL(server);
		}
		root = true;
	}

	public Pics4LearningLibraryObject(LibraryPanel library, URL url)
	{
		super(library, url);
	}

	public Pics4LearningLibraryObject(LibraryPanel library, ExtendedURL url)
	{
		super(library, url);
	}

	public String getName()
	{
		if (root)
			return "Pics4Learning"; // Not translated
		return super.getName();
	}

	public ResourceLabel getResourceLabel()
	{
		if (root && label == null)
			label = new IPhotoLibraryObject.IPhotoLibraryResourceLabel(this, null);
		return super.getResourceLabel();
	}

	/**
	 * The top level object and query pages are containers; a picture never is,
	 * even when its address has a query.
	 */
	public boolean isResourceContainer()
	{
		if (root)
			return true;
		return super.isResourceContainer() && url.get("thumbsrc") == null;
	}

	/**
	 * The top level object is missing while the library cannot be reached.
	 */
	public boolean isMissing()
	{
		if (url == null || url.getURL() == null)
			return true;
		if (root)
			return !Pics4Learning.isAvailable();
		return false;
	}

	/**
	 * The pictures of the page at this address.
	 */
	protected Vector readEntries()
	{
		if (url == null || url.getURL() == null)
			return new Vector();
		return readPictures(url.getURL());
	}

	protected MediaServerLibraryObject createChild(ExtendedURL eu)
	{
		return new Pics4LearningLibraryObject(library, eu);
	}

	/**
	 * Asks the library to search for the query and lists the pictures it
	 * finds; with exactMatchesOnly only those whose titles match exactly.
	 */
	public ResourceObject[] searchChildren(String query, SortedListModel lm,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable)
	{
		Vector found = new Vector();
		URL server = Pics4Learning.getServerURL();
		if (server == null || query == null || query.trim().length() == 0)
			return new ResourceObject[0];
		Vector entries;
		try
		{
			entries = readPictures(P4LBrowser.getSearchURL(server.toString(), query));
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return new ResourceObject[0];
		}
		for (int i = 0; i < entries.size(); i++)
		{
			if (cancellable != null && cancellable.isCancelled())
				return null;
			ExtendedURL eu = (ExtendedURL) entries.get(i);
			int w = StringSearch.weightedSearch(query, eu.getName(), true);
			if (exactMatchesOnly && w != 0)
				continue;
			Pics4LearningLibraryObject lo = new Pics4LearningLibraryObject(library, eu);
			lo.setParent(this);
			lo.setWeight(w);
			if (lm != null && library != null)
				library.addToList(lm, lo, null);
			else
				found.add(lo);
		}
		return (ResourceObject[]) found.toArray(new ResourceObject[found.size()]);
	}

	/**
	 * Reads the page at the address and returns an ExtendedURL for each
	 * picture on it: the full picture's address, named by the picture's title,
	 * with the thumbnail's address under "thumbsrc". A page that cannot be read
	 * gives no pictures.
	 */
	static Vector readPictures(URL page)
	{
		Vector v = new Vector();
		try
		{
			URLConnection c = page.openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try
			{
				byte[] b = new byte[4096];
				int k;
				while ((k = in.read(b)) != -1)
				{
					out.write(b, 0, k);
				}
			}
			finally
			{
				in.close();
			}
			Vector entries = P4LBrowser.parseResults(out.toString("UTF-8"), page);
			for (int i = 0; i < entries.size(); i++)
			{
				String[] entry = (String[]) entries.get(i);
				ExtendedURL eu = new ExtendedURL(new URL(entry[1]));
				eu.put("thumbsrc", entry[0]);
				if (entry[2] != null && entry[2].length() > 0)
					eu.setName(entry[2]);
				v.add(eu);
			}
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
		return v;
	}
}
