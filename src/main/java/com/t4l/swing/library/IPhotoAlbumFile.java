package com.t4l.swing.library;

import com.t4l.io.IPhotoUtilities;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * An iPhoto album seen as a folder: it lists the album's picture files in the
 * album's own order, and knows the caption of each of them.
 */
public class IPhotoAlbumFile extends File
{
	String albumName;

	/** The caption of each listed file, by absolute path. */
	Hashtable captions = new Hashtable();

	public IPhotoAlbumFile(String albumName)
	{
		super(IPhotoUtilities.getArchivePath(), albumName);
		this.albumName = albumName;
	}

	public boolean isDirectory()
	{
		return true;
	}

	public boolean exists()
	{
		return true;
	}

	public String getName()
	{
		return albumName;
	}

	/**
	 * The album's pictures that are on disk, in the album's order.
	 */
	public File[] listFiles()
	{
		String[] ids = IPhotoUtilities.listFiles(albumName);
		Vector v = new Vector();
		for (int i = 0; i < ids.length; i++)
		{
			Map photo = IPhotoUtilities.getPhoto(ids[i]);
			if (photo == null || photo.get(IPhotoUtilities.IMAGEPATH) == null)
				continue;
			File f = new File((String) photo.get(IPhotoUtilities.IMAGEPATH));
			if (!f.exists())
				continue;
			String caption = (String) photo.get(IPhotoUtilities.CAPTION);
			if (caption != null)
				captions.put(f.getAbsolutePath(), caption);
			v.add(f);
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	/**
	 * The caption of a file listed by this album, or null if it has none.
	 */
	public String getName(File file)
	{
		if (captions.isEmpty())
			listFiles();
		return (String) captions.get(file.getAbsolutePath());
	}
}
