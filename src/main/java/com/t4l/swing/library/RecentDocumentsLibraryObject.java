package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Comparator;
import java.util.Vector;

/**
 * The documents opened lately, as a folder of the library. The list is the
 * one RecentDocumentMenu keeps: most recent first, at most 50 files.
 */
public class RecentDocumentsLibraryObject implements ResourceObject
{
	static final int MAX_FILES = 50;

	LibraryPanel library;
	ResourceLabel label;
	int weight = -1;

	public RecentDocumentsLibraryObject(LibraryPanel library)
	{
		this.library = library;
	}

	public String getName()
	{
		return Strings.getDefaultStrings().get("prefsRecentLabel");
	}

	File[] getFiles()
	{
		return RecentDocumentMenu.getRecentFiles(MAX_FILES, 0, false);
	}

	public Object getObject()
	{
		return this;
	}

	public ResourceLabel getResourceLabel()
	{
		if (label == null)
			label = new IPhotoLibraryObject.IPhotoLibraryResourceLabel(this, null);
		return label;
	}

	public ResourceObject getParentObject()
	{
		return null;
	}

	/**
	 * Orders by weight first, and each listed file's weight is its place in
	 * the list, so the files stay in the order they were opened in.
	 */
	public Comparator getSortOrderForChildren()
	{
		return new LibraryFileLabelComparator();
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
	{
		File[] files = getFiles();
		Vector children = new Vector();
		for (int i = 0; i < files.length; i++)
		{
			if (cancellable != null && cancellable.isCancelled())
				return null;
			ResourceObject lo = new FileLibraryObject(library, files[i], null, this);
			lo.setWeight(i);
			if (lm != null && library != null)
				library.addToList(lm, lo, null);
			else
				children.add(lo);
		}
		return (ResourceObject[]) children.toArray(new ResourceObject[children.size()]);
	}

	/**
	 * Finds the recent files whose names match the query.
	 */
	public ResourceObject[] searchChildren(String query, SortedListModel lm,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable)
	{
		File[] files = getFiles();
		Vector found = new Vector();
		for (int i = 0; i < files.length; i++)
		{
			if (cancellable != null && cancellable.isCancelled())
				return null;
			int w = StringSearch.weightedSearch(query, files[i].getName(), true);
			if ((exactMatchesOnly && w == 0) || (!exactMatchesOnly && w >= 0))
			{
				ResourceObject lo = new FileLibraryObject(library, files[i], null, this);
				lo.setWeight(w);
				if (lm != null && library != null)
					library.addToList(lm, lo, null);
				else
					found.add(lo);
			}
		}
		return (ResourceObject[]) found.toArray(new ResourceObject[found.size()]);
	}

	public boolean isMissing()
	{
		return false;
	}

	public boolean isResourceContainer()
	{
		return true;
	}

	public int getChildCount()
	{
		return getFiles().length;
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}
}
