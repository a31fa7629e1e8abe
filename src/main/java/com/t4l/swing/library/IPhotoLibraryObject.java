/*
 * Models the user's iPhoto library as a three-level tree: the top level object lists albums, each
 * album lists its pictures, and pictures are leaves. Which level an instance is depends only on
 * which of album and photoID are null. Listing and searching either push each child into a
 * SortedListModel through the panel's addToList or collect it into the returned array. Searching
 * walks the tree through listChildren, recursing into albums, scoring names with
 * StringSearch.weightedSearch and sharing one set of picture ids so a picture held by several
 * albums is found once.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.IPhotoUtilities;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;

/**
 * The user's iPhoto library in the media library: the top level object lists
 * the albums, an album lists its pictures.
 */
public class IPhotoLibraryObject implements ResourceObject
{
	LibraryPanel library;
	String name;
	/** The album, for an album or a picture; null for the top level object. */
	String album;
	/** The picture's id, for a picture; null for containers. */
	String photoID;
	IPhotoLibraryObject parent;
	ResourceLabel label;
	Comparator defaultComparator;
	/**
	 * Stays -1 until a search stores the match weight here.
	 */
	int weight = -1;

	//used for the top level object
	public IPhotoLibraryObject(LibraryPanel library, String name)
	{
		this.library = library;
		this.name = name;
	}

	//used for albums
	IPhotoLibraryObject(LibraryPanel library, String album, IPhotoLibraryObject parent)
	{
		this.library = library;
		this.album = album;
		this.name = album;
		this.parent = parent;
	}

	//used for pictures
	IPhotoLibraryObject(LibraryPanel library, IPhotoLibraryObject parent, String photoID)
	{
		this.library = library;
		this.parent = parent;
		this.album = parent.album;
		this.photoID = photoID;
		String caption = IPhotoUtilities.getCaption(photoID);
		File f = getFile();
		// The shown name prefers the caption, then the file name, then the bare id: with no
		// caption and an image path ending in "pic.jpg", the name is "pic.jpg".
		this.name = (caption != null) ? caption : (f != null ? f.getName() : photoID);
	}

	public String getName()
	{
		return name;
	}

	public boolean isResourceContainer()
	{
		// The top level object and an album both have no photoID, so both count as containers.
		return photoID == null;
	}

	File getFile()
	{
		// Gives null when iPhoto has no record or no image path for the id.
		Map photo = IPhotoUtilities.getPhoto(photoID);
		if (photo == null || photo.get(IPhotoUtilities.IMAGEPATH) == null)
			return null;
		return new File((String) photo.get(IPhotoUtilities.IMAGEPATH));
	}

	/**
	 * A picture is its file, an album an IPhotoAlbumFile, and the top level
	 * object the iPhoto library folder.
	 */
	public Object getObject()
	{
		if (photoID != null)
			return getFile();
		if (album != null)
			return new IPhotoAlbumFile(album);
		return new File(IPhotoUtilities.getArchivePath());
	}

	public ResourceObject getParentObject()
	{
		return parent;
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
	{
		// A picture returns null, not an empty array; search stops on that null.
		if (!isResourceContainer())
			return null;
		Vector children = new Vector();
		if (album == null)
		{
			String[] albums = IPhotoUtilities.listAlbums();
			for (int i = 0; i < albums.length; i++)
			{
				// Cancelling returns null and drops the collected children, but those already
				// pushed into lm stay there.
				if (cancellable != null && cancellable.isCancelled())
					return null;
				add(new IPhotoLibraryObject(library, albums[i], this), lm, children);
			}
		}
		else
		{
			String[] ids = IPhotoUtilities.listFiles(album);
			for (int i = 0; i < ids.length; i++)
			{
				if (cancellable != null && cancellable.isCancelled())
					return null;
				IPhotoLibraryObject o = new IPhotoLibraryObject(library, this, ids[i]);
				// Pictures without an image path are skipped; the file is not checked for
				// existence here.
				if (o.getFile() != null)
					add(o, lm, children);
			}
		}
		return (ResourceObject[]) children.toArray(new ResourceObject[children.size()]);
	}

	private void add(ResourceObject o, SortedListModel lm, Vector children)
	{
		// With a model and a panel, children go only to the list, so the array the caller gets
		// back stays empty.
		if (lm != null && library != null)
			library.addToList(lm, o, null);
		else
			children.add(o);
	}

	/**
	 * Finds the pictures whose captions or file names match the query, in this
	 * album or, for the top level object, in every album.
	 */
	public ResourceObject[] searchChildren(String query, SortedListModel lm,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable)
	{
		Vector found = new Vector();
		Vector names = new Vector();
		// The names vector serves as the set of picture ids already added, shared by every album
		// this search visits.
		search(query, lm, recursive, exactMatchesOnly, cancellable, found, names);
		return (ResourceObject[]) found.toArray(new ResourceObject[found.size()]);
	}

	private void search(String query, SortedListModel lm, boolean recursive,
			boolean exactMatchesOnly, Cancellable cancellable, Vector found, Vector ids)
	{
		// Children are listed without a model so they come back in the array to be scored here.
		ResourceObject[] children = listChildren(null, cancellable);
		if (children == null)
			return;
		for (int i = 0; i < children.length; i++)
		{
			if (cancellable != null && cancellable.isCancelled())
				return;
			IPhotoLibraryObject c = (IPhotoLibraryObject) children[i];
			if (c.isResourceContainer())
			{
				// Without recursion the top level finds nothing, since all its children are
				// albums.
				if (recursive)
					c.search(query, lm, recursive, exactMatchesOnly, cancellable, found, ids);
				continue;
			}
			if (ids.contains(c.photoID))
				continue;
			int w = StringSearch.weightedSearch(query, c.getName(), true);
			// With exactMatchesOnly only a weight of 0 matches; otherwise any weight of 0 or more
			// does, and a negative weight never matches.
			if ((exactMatchesOnly && w == 0) || (!exactMatchesOnly && w >= 0))
			{
				ids.add(c.photoID);
				c.setWeight(w);
				add(c, lm, found);
			}
		}
	}

	public int getChildCount()
	{
		if (!isResourceContainer())
			return -1;
		// Counts every id in the album, including pictures listChildren would skip for having no
		// path.
		if (album == null)
			return IPhotoUtilities.listAlbums().length;
		return IPhotoUtilities.listFiles(album).length;
	}

	public ResourceLabel getResourceLabel()
	{
		if (label == null)
		{
			if (isResourceContainer())
			{
				// The top level object has no album, so its label falls back to the folder icon.
				BufferedImage icon = (album != null) ? IPhotoUtilities.getAlbumIcon(album) : null;
				label = new IPhotoLibraryResourceLabel(this, icon);
			}
			else
			{
				LibraryFileLabel l = new LibraryFileLabel(this, library);
				l.initialize(getFile(), null);
				l.setText(getName());
				label = l;
			}
		}
		return label;
	}

	/**
	 * Albums keep iPhoto's order; the top level object sorts them by name.
	 */
	public Comparator getSortOrderForChildren()
	{
		// Null leaves an album's pictures in the order iPhoto lists them.
		if (album != null)
			return null;
		if (defaultComparator == null)
			defaultComparator = new LibraryFileLabelComparator();
		return defaultComparator;
	}

	public boolean isMissing()
	{
		if (photoID != null)
		{
			File f = getFile();
			return f == null || !f.exists();
		}
		// Containers count as missing only when iPhoto is not available.
		return !IPhotoUtilities.isIPhotoAvailable();
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int w)
	{
		weight = w;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof IPhotoLibraryObject))
			return false;
		IPhotoLibraryObject that = (IPhotoLibraryObject) o;
		// Equality ignores the name and the parent: two objects match when album, picture id and
		// panel instance are the same.
		return same(album, that.album) && same(photoID, that.photoID)
				&& library == that.library;
	}

	public int hashCode()
	{
		// Leaves the panel out, which equals still agrees with, since equal objects share album
		// and id.
		return (album == null ? 0 : album.hashCode()) + (photoID == null ? 0 : photoID.hashCode());
	}

	private static boolean same(String a, String b)
	{
		return (a == null) ? b == null : a.equals(b);
	}

	/**
	 * The label of a library container: its name over a folder icon, or over
	 * the given icon, fitted into 64x64.
	 */
	static class IPhotoLibraryResourceLabel extends ResourceLabel implements LibraryResourceLabel
	{
		ResourceObject lo;
		BufferedImage preview;

		public IPhotoLibraryResourceLabel(ResourceObject lo, BufferedImage icon)
		{
			super();
			this.lo = lo;
			setText(lo.getName());
			if (icon == null)
				icon = FileLabel.getDirectoryImage(null);
			// An icon is scaled only when a side exceeds 64; a 48x48 icon is kept as it is.
			if (icon != null && (icon.getWidth() > 64 || icon.getHeight() > 64))
				icon = ImageUtilities.createScaledImage(icon, 64, 64, true, true);
			preview = icon;
		}

		public Object getObject()
		{
			return lo.getObject();
		}

		public BufferedImage getPreview()
		{
			return preview;
		}

		protected boolean _isContainer()
		{
			return lo.isResourceContainer();
		}

		public boolean isUpdated()
		{
			return true;
		}

		public boolean updateIcon()
		{
			return false;
		}

		public void dispatchEvent(MouseEvent me)
		{
			super.dispatchEvent(me);
		}

		public ResourceObject getLibraryObject()
		{
			return lo;
		}

		public LocalizedMenuItem[] getContextualMenuItems()
		{
			return null;
		}

		public void setPointer(Point p)
		{
			LibraryFileLabel.pointAt(this, p);
		}
	}
}
