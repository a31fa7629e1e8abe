package com.t4l.swing.library;

import java.io.File;
import java.util.Vector;

/**
 * An iTunes playlist seen as a folder: it lists the playlist's tracks that
 * are files on this machine.
 */
public class TrackListFile extends File
{
	ITunesLibraryObject playlist;

	public TrackListFile(ITunesLibraryObject playlist)
	{
		super(playlist.getName());
		this.playlist = playlist;
	}

	public boolean isDirectory()
	{
		return true;
	}

	public boolean isFile()
	{
		return false;
	}

	public boolean exists()
	{
		return true;
	}

	public boolean canRead()
	{
		return true;
	}

	public File[] listFiles()
	{
		ResourceObject[] tracks = playlist.listChildren(null, null);
		Vector v = new Vector();
		for (int i = 0; tracks != null && i < tracks.length; i++)
		{
			if (tracks[i] == null || tracks[i].isResourceContainer())
				continue;
			Object o = tracks[i].getObject();
			if (o instanceof File && ((File) o).exists())
				v.add(o);
		}
		return (File[]) v.toArray(new File[v.size()]);
	}
}
