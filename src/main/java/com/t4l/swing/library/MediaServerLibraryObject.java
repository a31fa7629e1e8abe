package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;

import java.net.URL;
import java.util.Comparator;
import java.util.Vector;

/**
 * An entry of the online media library (see MediaServer): a category, whose
 * address is a query, or a single picture or file.
 */
public class MediaServerLibraryObject implements ResourceObject
{
	LibraryPanel library;
	ExtendedURL url;
	ResourceObject parent;
	ResourceLabel label;
	Comparator defaultComparator;
	int weight = -1;

	/**
	 * The root of the media server: it lists the top categories.
	 */
	public MediaServerLibraryObject(LibraryPanel library)
	{
		this(library, new ExtendedURL(MediaServer.getQueryBase() + "&category=root"));
	}

	public MediaServerLibraryObject(LibraryPanel library, URL url)
	{
		this(library, new ExtendedURL(url));
	}

	public MediaServerLibraryObject(LibraryPanel library, ExtendedURL url)
	{
		this.library = library;
		this.url = url;
	}

	public ExtendedURL getURL()
	{
		return url;
	}

	public void setParent(ResourceObject parent)
	{
		this.parent = parent;
	}

	public String getName()
	{
		if (url == null)
			return "";
		if (url.getName() != null)
			return url.getName();
		return url.getURL() == null ? "" : url.getURL().toString();
	}

	public Object getObject()
	{
		return url;
	}

	public ResourceLabel getResourceLabel()
	{
		if (label == null)
		{
			LibraryFileLabel l = new LibraryFileLabel(this, library);
			l.initialize(null, url);
			label = l;
		}
		return label;
	}

	/**
	 * The parent set with setParent, or else the one the server's listing
	 * recorded in the address.
	 */
	public ResourceObject getParentObject()
	{
		if (parent != null)
			return parent;
		if (url != null && url.get("parent") instanceof ResourceObject)
			return (ResourceObject) url.get("parent");
		return null;
	}

	public Comparator getSortOrderForChildren()
	{
		if (defaultComparator == null)
			defaultComparator = new LibraryFileLabelComparator();
		return defaultComparator;
	}

	/**
	 * A category is an address with a query.
	 */
	public boolean isResourceContainer()
	{
		if (url == null || url.getURL() == null)
			return false;
		return url.getURL().toString().indexOf("?") != -1;
	}

	/**
	 * The entries this category's address lists, read from the server (each
	 * address is read once and then cached).
	 */
	protected Vector readEntries()
	{
		return MediaServer.parseURL(url.getURL(), this);
	}

	protected MediaServerLibraryObject createChild(ExtendedURL eu)
	{
		return new MediaServerLibraryObject(library, eu);
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
	{
		if (!isResourceContainer())
			return null;
		Vector items = readEntries();
		Vector children = new Vector();
		for (int i = 0; i < items.size(); i++)
		{
			if (cancellable != null && cancellable.isCancelled())
				return null;
			MediaServerLibraryObject lo = createChild((ExtendedURL) items.get(i));
			lo.setParent(this);
			if (lm != null && library != null)
				library.addToList(lm, lo, null);
			else
				children.add(lo);
		}
		return (ResourceObject[]) children.toArray(new ResourceObject[children.size()]);
	}

	/**
	 * Finds the entries whose names match the query, in this category and,
	 * when recursive, in its sub-categories.
	 */
	public ResourceObject[] searchChildren(String query, SortedListModel lm,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable)
	{
		Vector found = new Vector();
		search(query, lm, recursive, exactMatchesOnly, cancellable, found, new Vector());
		return (ResourceObject[]) found.toArray(new ResourceObject[found.size()]);
	}

	private void search(String query, SortedListModel lm, boolean recursive,
			boolean exactMatchesOnly, Cancellable cancellable, Vector found, Vector visited)
	{
		if (!isResourceContainer() || visited.contains(url.getURL().toString()))
			return;
		visited.add(url.getURL().toString());
		ResourceObject[] children = listChildren(null, cancellable);
		if (children == null)
			return;
		for (int i = 0; i < children.length; i++)
		{
			if (cancellable != null && cancellable.isCancelled())
				return;
			MediaServerLibraryObject c = (MediaServerLibraryObject) children[i];
			int w = StringSearch.weightedSearch(query, c.getName(), true);
			if ((exactMatchesOnly && w == 0) || (!exactMatchesOnly && w >= 0))
			{
				c.setWeight(w);
				if (lm != null && library != null)
					library.addToList(lm, c, null);
				else
					found.add(c);
			}
			if (recursive && c.isResourceContainer())
				c.search(query, lm, recursive, exactMatchesOnly, cancellable, found, visited);
		}
	}

	/**
	 * Missing when there is no address, or when the media server was found
	 * not to answer.
	 */
	public boolean isMissing()
	{
		if (url == null || url.getURL() == null)
			return true;
		return MediaServer.isTested() && !MediaServer.isAvailable();
	}

	public int getChildCount()
	{
		if (!isResourceContainer())
			return -1;
		return readEntries().size();
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof MediaServerLibraryObject) || o.getClass() != getClass())
			return false;
		MediaServerLibraryObject that = (MediaServerLibraryObject) o;
		if (url == null || that.url == null || url.getURL() == null || that.url.getURL() == null)
			return url == that.url;
		return library == that.library
				&& url.getURL().toString().equals(that.url.getURL().toString());
	}

	public int hashCode()
	{
		if (url == null || url.getURL() == null)
			return 0;
		return url.getURL().toString().hashCode();
	}
}
