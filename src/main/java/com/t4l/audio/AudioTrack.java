package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.util.Hashtable;

/**
 * A track of audio entries, each at its own start time. The user may move and resize them on a
 * timeline.
 */
public class AudioTrack extends DocumentNode implements MutableTimelineTrack
{
	public AudioTrack()
	{
		super();
	}

	/**
	 * Reads a track written by outputXML: its keys, then one entry for each child.
	 */
	public AudioTrack(XMLTag tag, Hashtable resources, FeedbackMonitor fm)
	{
		super();
		loadKeys(tag, resources);
		for (int i = 0; i < tag.getTagCount(); i++)
		{
			if (fm != null && fm.isCancelled())
			{
				throw new UserCancelledException();
			}
			XMLTag child = tag.getTag(i);
			if (child.getName().equalsIgnoreCase("child"))
			{
				add(new AudioEntry(child, resources));
			}
		}
	}

	/**
	 * Copies the values of another track and copies of its entries.
	 */
	public AudioTrack(AudioTrack track)
	{
		super();
		assignValues(track, true);
		for (int i = 0; i < track.getAudioEntryCount(); i++)
		{
			add(track.getAudioEntry(i).cloneNode());
		}
	}

	public DocumentNode cloneNode()
	{
		return new AudioTrack(this);
	}

	public boolean getAllowsChildren()
	{
		return true;
	}

	public boolean canAcceptChild(DocumentNode node)
	{
		return node instanceof AudioEntry;
	}

	public String getXMLObjectType()
	{
		return "audio track";
	}

	/**
	 * Adds the entry to start at the given time, in seconds.
	 */
	public void addAudioEntry(AudioEntry entry, double startTime)
	{
		entry.setStartTime(startTime);
		add(entry);
	}

	public AudioEntry getAudioEntry(int index)
	{
		return (AudioEntry) getChildAt(index);
	}

	public int getAudioEntryCount()
	{
		return getChildCount();
	}

	public double getStartTimeOfChild(int index)
	{
		return getAudioEntry(index).getStartTime();
	}

	public double getDurationOfChild(int index)
	{
		return getAudioEntry(index).getDuration();
	}

	/**
	 * Whether any entry's file is of the data type ("sound" or "music").
	 */
	public boolean containsDataType(String type)
	{
		for (int i = 0; i < getAudioEntryCount(); i++)
		{
			if (type.equals(getAudioEntry(i).getDataType()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The time the last entry ends.
	 */
	public double getDuration()
	{
		double d = 0;
		for (int i = 0; i < getAudioEntryCount(); i++)
		{
			AudioEntry e = getAudioEntry(i);
			d = Math.max(d, e.getStartTime() + e.getDuration());
		}
		return d;
	}
}
