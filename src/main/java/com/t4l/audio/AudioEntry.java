package com.t4l.audio;

import com.t4l.io.ResourceManager;
import com.t4l.net.URLResource;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Hashtable;

/**
 * A sound file placed in time: it starts at a time on its track and plays for a duration. A
 * looping entry repeats its file to fill the duration; otherwise the file is stretched or shrunk
 * to it. The values are kept as attributes, so they are saved with the document.
 */
public class AudioEntry extends DocumentNode implements Serializable
{
	public static final String FILE_KEY = "file";
	public static final String ORIGINAL_FILE_KEY = "original file";
	public static final String START_TIME_KEY = "start time";
	public static final String DURATION_KEY = "duration";
	public static final String NATURAL_DURATION_KEY = "natural duration";
	public static final String VOLUME_KEY = "volume";
	public static final String ORIGINAL_VOLUME_KEY = "original volume";
	public static final String LOOPING_KEY = "looping";

	/**
	 * Set while AudioUtilities plays this entry: the system time playback began, the position in
	 * the file it began at, and its rate.
	 */
	long playStartedAt = -1;
	double playStartPosition;
	float playRate = 1;
	double playEndPosition;

	public AudioEntry()
	{
		super();
	}

	public AudioEntry(File file) throws UnsupportedEncodingException
	{
		this(0, file, file.getName());
	}

	public AudioEntry(double startTime, File file, String name) throws UnsupportedEncodingException
	{
		super();
		setValue(FILE_KEY, file);
		setStartTime(startTime);
		setName(name);
	}

	/**
	 * @param naturalDuration the length of the file in seconds, so no sound library needs to
	 * read it; 0 or less when it is not known.
	 */
	public AudioEntry(double startTime, File file, String name, double naturalDuration) throws UnsupportedEncodingException
	{
		this(startTime, file, name);
		if (naturalDuration > 0)
		{
			setValue(NATURAL_DURATION_KEY, new Double(naturalDuration));
		}
	}

	/**
	 * Reads an entry written by outputXML.
	 */
	public AudioEntry(XMLTag tag, Hashtable resources)
	{
		super();
		loadKeys(tag, resources);
		if (getValue(FILE_KEY) instanceof URLResource)
		{
			try
			{
				setValue(FILE_KEY, new File(((URLResource) getValue(FILE_KEY)).getURL().toURI()));
			}
			catch (URISyntaxException e)
			{
				throw new IllegalArgumentException("Unable to read the sound " + getValue(FILE_KEY) + ": " + e);
			}
		}
	}

	/**
	 * Writes the keys, then the file's sound as a resource of the document (as pictures are kept),
	 * which the constructor above reads back in place of the stored path.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm)
	{
		super.outputXML(out, offset, rm);
		File f = getFile();
		if (f != null && f.exists())
		{
			try
			{
				out.println(offset + "<key>" + FILE_KEY + "</key>");
				out.println(offset + XMLUtils.encode(new URLResource(f.toURI().toURL()), rm));
			}
			catch (MalformedURLException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Copies the values of another entry.
	 */
	public AudioEntry(AudioEntry entry)
	{
		super();
		assignValues(entry, true);
	}

	public DocumentNode cloneNode()
	{
		return new AudioEntry(this);
	}

	public boolean getAllowsChildren()
	{
		return false;
	}

	public String getXMLObjectType()
	{
		return "audio";
	}

	public File getFile()
	{
		return (File) getValue(FILE_KEY);
	}

	/**
	 * Replaces the sound file, for example with a resampled copy. The first file is remembered as
	 * the original, and the natural duration is read again from the new file.
	 */
	public void setFile(File file)
	{
		File old = getFile();
		if (old == file)
		{
			return;
		}
		if (getValue(ORIGINAL_FILE_KEY) == null && old != null)
		{
			setValue(ORIGINAL_FILE_KEY, old);
		}
		setValue(FILE_KEY, file);
		if (file == getValue(ORIGINAL_FILE_KEY))
		{
			setValue(ORIGINAL_FILE_KEY, null);
		}
		setValue(NATURAL_DURATION_KEY, null);
	}

	/**
	 * The file this entry was made with. It is the same object as getFile() until the file is
	 * replaced.
	 */
	public File getOriginalFile()
	{
		File f = (File) getValue(ORIGINAL_FILE_KEY);
		if (f == null)
		{
			return getFile();
		}
		return f;
	}

	/**
	 * The time, in seconds, at which this entry starts on its track.
	 */
	public double getStartTime()
	{
		Number n = (Number) getValue(START_TIME_KEY);
		return n == null ? 0 : n.doubleValue();
	}

	public void setStartTime(double t)
	{
		setValue(START_TIME_KEY, new Double(t));
	}

	/**
	 * How long, in seconds, the entry plays. Unless it was set, this is the natural duration.
	 */
	public double getDuration()
	{
		Number n = (Number) getValue(DURATION_KEY);
		if (n == null)
		{
			return getNaturalDuration();
		}
		return n.doubleValue();
	}

	public void setDuration(double d)
	{
		setValue(DURATION_KEY, new Double(d));
	}

	public void setDuration(float d)
	{
		setDuration((double) d);
	}

	/**
	 * The length of the file in seconds, read once through AudioUtilities. 0 when it cannot be
	 * read.
	 */
	public double getNaturalDuration()
	{
		Number n = (Number) getValue(NATURAL_DURATION_KEY);
		if (n != null)
		{
			return n.doubleValue();
		}
		double d = AudioUtilities.getNaturalDuration(this);
		if (d > 0)
		{
			setValue(NATURAL_DURATION_KEY, new Double(d));
		}
		return d;
	}

	/**
	 * The speed the file plays at: 1 when looping, otherwise the natural duration over the
	 * duration, so a 10 s file set to 5 s plays at 2.
	 */
	public float getRate()
	{
		if (isLooping())
		{
			return 1f;
		}
		double d = getDuration();
		if (d <= 0)
		{
			return 1f;
		}
		return (float) (getNaturalDuration() / d);
	}

	/**
	 * The volume from 0 to 1; 1 unless it was set.
	 */
	public float getVolume()
	{
		Number n = (Number) getValue(VOLUME_KEY);
		return n == null ? getOriginalVolume() : n.floatValue();
	}

	public void setVolume(float v)
	{
		setValue(VOLUME_KEY, new Float(v));
	}

	/**
	 * The volume the entry was made with, which restoring the entry goes back to.
	 */
	public float getOriginalVolume()
	{
		Number n = (Number) getValue(ORIGINAL_VOLUME_KEY);
		return n == null ? 1f : n.floatValue();
	}

	/**
	 * True unless it was set otherwise.
	 */
	public boolean isLooping()
	{
		Boolean b = (Boolean) getValue(LOOPING_KEY);
		return b == null ? true : b.booleanValue();
	}

	public void setLooping(boolean b)
	{
		setValue(LOOPING_KEY, new Boolean(b));
	}

	/**
	 * "sound" or "music", as the sound library that reads the file says.
	 */
	public String getDataType()
	{
		return AudioUtilities.getDataType(this);
	}

	/**
	 * Plays the entry from the given system time (in milliseconds) for its duration.
	 */
	public void play(boolean blocking, long startTime)
	{
		AudioUtilities.play(this, blocking, startTime, getDuration());
	}

	public void stop()
	{
		AudioUtilities.stop(this);
	}

	public void stopPlaying()
	{
		AudioUtilities.stop(this);
	}

	/**
	 * The position, in seconds of the file, that is playing now, or NaN when the entry is not
	 * playing.
	 */
	public float getCurrentTime()
	{
		long started = playStartedAt;
		if (started < 0)
		{
			return Float.NaN;
		}
		double t = playStartPosition + (System.currentTimeMillis() - started) / 1000.0 * playRate;
		if (t > playEndPosition)
		{
			return Float.NaN;
		}
		return (float) t;
	}

	/**
	 * Called by AudioUtilities when playback of the file from position to endPosition starts.
	 */
	void setPlaying(long systemTime, double position, double endPosition, float rate)
	{
		playStartPosition = position;
		playEndPosition = endPosition;
		playRate = rate;
		playStartedAt = systemTime;
	}

	void setStopped()
	{
		playStartedAt = -1;
	}

	public String toString()
	{
		return "AudioEntry[name=\"" + getName() + "\" file=" + getFile() + " start=" + getStartTime() + "]";
	}

	/** Actions keep removed entries on disk: the values go through DocumentNode's own form. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
		playStartedAt = -1;
	}
}
