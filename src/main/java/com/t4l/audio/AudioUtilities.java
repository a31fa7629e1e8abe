package com.t4l.audio;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.ds.DSAudioToolkit;
import com.t4l.ds.DSMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * Hands the audio jobs of the programs to the sound libraries that work here: DirectShow's on
 * Windows when it is installed, and Java Sound everywhere. Each entry goes to the first toolkit
 * that reads its file's type.
 */
public class AudioUtilities
{
	/**
	 * The value key under which a canvas keeps its AudioEntry.
	 */
	public static final String KEY_AUDIO = "audio";

	/**
	 * Recording and resampling qualities; MiscJavaAudio.getFormat gives their formats.
	 */
	public static final String VALUE_QUALITY_LOW = "low quality";
	public static final String VALUE_QUALITY_MED = "medium quality";
	public static final String VALUE_QUALITY_HIGH = "high quality";

	/**
	 * The default settings of the M4A export, used by MiscQT.
	 */
	public static final String VALUE_M4A_DEFAULT = "m4a";

	static Vector toolkits = new Vector();
	static boolean initialized = false;

	public static synchronized void initialize()
	{
		if (initialized)
		{
			return;
		}
		initialized = true;
		try
		{
			if (OSTricks.usingWindows && DSMiddleMan.isDSJavaWorking())
			{
				toolkits.add(new DSAudioToolkit());
			}
		}
		catch (Throwable t)
		{
			System.out.println("AudioUtilities: DirectShow is not available (" + t + ").");
		}
		toolkits.add(new JavaAudioToolkit());
	}

	public static synchronized void shutdown()
	{
		for (int i = 0; i < toolkits.size(); i++)
		{
			try
			{
				((AudioToolkit) toolkits.get(i)).shutdown();
			}
			catch (Throwable t)
			{
				ErrorManager.println(t);
			}
		}
	}

	public static AudioToolkit[] getAudioToolkits()
	{
		initialize();
		return (AudioToolkit[]) toolkits.toArray(new AudioToolkit[toolkits.size()]);
	}

	/**
	 * The first toolkit that reads the type, or null.
	 */
	static AudioToolkit getAudioToolkit(String type)
	{
		AudioToolkit[] t = getAudioToolkits();
		for (int i = 0; i < t.length; i++)
		{
			String[] types = t[i].getReadableFileTypes();
			for (int j = 0; j < types.length; j++)
			{
				if (types[j].equalsIgnoreCase(type))
				{
					return t[i];
				}
			}
		}
		return null;
	}

	/**
	 * The toolkit for the entry's file; an entry without a file has none.
	 */
	static AudioToolkit getAudioToolkit(AudioEntry entry)
	{
		File file = entry.getFile();
		if (file == null)
		{
			return null;
		}
		return getAudioToolkit(MiscIO.getFileType(file, true));
	}

	public static boolean supportsReadingFileType(String type)
	{
		return getAudioToolkit(type) != null;
	}

	/**
	 * Accepts the files of every type that a toolkit reads.
	 */
	public static SuffixFileFilter getFilenameFilter()
	{
		AudioToolkit[] t = getAudioToolkits();
		Vector v = new Vector();
		for (int i = 0; i < t.length; i++)
		{
			String[] types = t[i].getReadableFileTypes();
			for (int j = 0; j < types.length; j++)
			{
				String s = types[j].toLowerCase();
				if (!v.contains(s))
				{
					v.add(s);
				}
			}
		}
		return new SuffixFileFilter((String[]) v.toArray(new String[v.size()]));
	}

	/**
	 * The length of the entry's file in seconds, or 0 when no toolkit can read it.
	 */
	public static double getNaturalDuration(AudioEntry entry)
	{
		AudioToolkit t = getAudioToolkit(entry);
		if (t == null)
		{
			return 0;
		}
		try
		{
			return t.getNaturalDuration(entry);
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return 0;
		}
	}

	public static String getDataType(AudioEntry entry)
	{
		AudioToolkit t = getAudioToolkit(entry);
		return t == null ? null : t.getDataType(entry);
	}

	/**
	 * Plays the entry from the given system time (in milliseconds) for the given number of
	 * seconds. Returns false when it cannot be played.
	 */
	public static boolean play(AudioEntry entry, boolean blocking, long startTime, double duration)
	{
		AudioToolkit t = getAudioToolkit(entry);
		if (t == null)
		{
			return false;
		}
		try
		{
			entry.setPlaying(startTime + (long) (1000 * entry.getStartTime()), 0, entry.isLooping() ? Double.MAX_VALUE : entry.getNaturalDuration(), entry.getRate());
			boolean b = t.play(entry, blocking, startTime, duration);
			if (!b)
			{
				entry.setStopped();
			}
			return b;
		}
		catch (Exception e)
		{
			entry.setStopped();
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Plays the interval of the entry's file at once, from startTime, at the given rate.
	 */
	public static boolean play(AudioEntry entry, double startTime, double intervalStart, double intervalEnd, float rate)
	{
		return playClip(entry, startTime, intervalStart, intervalEnd, rate, null);
	}

	/**
	 * Plays the interval of the entry's file at once, from startTime, at the given rate. The
	 * listener receives ProgressEvents from 0 to 1 over the interval. A toolkit that cannot play
	 * an interval plays the file from its start for the interval's length instead.
	 */
	public static boolean playClip(final AudioEntry entry, double startTime, double intervalStart, double intervalEnd, float rate, final ChangeListener listener)
	{
		AudioToolkit t = getAudioToolkit(entry);
		if (t == null)
		{
			return false;
		}
		final long now = System.currentTimeMillis();
		entry.setPlaying(now, startTime, intervalEnd, rate);
		try
		{
			try
			{
				return t.playClip(entry, -1, startTime, intervalStart, intervalEnd, rate, listener);
			}
			catch (UnsupportedOperationException e)
			{
				final double length = (intervalEnd - startTime) / (rate <= 0 ? 1 : rate);
				boolean b = t.play(entry, false, now, length);
				if (b && listener != null)
				{
					watch(entry, now, length, listener);
				}
				return b;
			}
		}
		catch (Exception e)
		{
			entry.setStopped();
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Tells the listener every 100 ms how far playback has come, until the length has passed or
	 * the entry was stopped.
	 */
	static void watch(final AudioEntry entry, final long started, final double length, final ChangeListener listener)
	{
		Thread thread = new Thread("Audio progress of \"" + entry.getName() + "\"")
		{
			public void run()
			{
				while (entry.playStartedAt == started)
				{
					double progress = length <= 0 ? 1 : (System.currentTimeMillis() - started) / (1000 * length);
					if (progress >= 1)
					{
						break;
					}
					listener.stateChanged(new ProgressEvent(entry, progress, false));
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						Thread.yield();
					}
				}
				if (entry.playStartedAt == started)
				{
					entry.setStopped();
				}
				listener.stateChanged(new ProgressEvent(entry, 1, true));
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public static boolean stop(AudioEntry entry)
	{
		entry.setStopped();
		AudioToolkit t = getAudioToolkit(entry);
		if (t == null)
		{
			return false;
		}
		try
		{
			return t.stop(entry);
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Records a sound with the first toolkit. Returns null when the user cancels or nothing could
	 * be recorded.
	 */
	public static AudioEntry record(JFrame host)
	{
		AudioToolkit[] t = getAudioToolkits();
		try
		{
			return t[0].record(host);
		}
		catch (UserCancelledException e)
		{
			return null;
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Replaces the entry's file with a WAV copy in the format of the quality. The entry keeps its
	 * file when it cannot be converted.
	 */
	public static void resampleAudioEntry(AudioEntry entry, String quality)
	{
		try
		{
			File f = resampleAudioFile(entry.getFile(), quality);
			entry.setFile(f);
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
	}

	/**
	 * Writes the sound of a file to a new temporary WAV file in the format of the quality. The
	 * original file is not changed.
	 */
	public static File resampleAudioFile(File file, String quality) throws Exception
	{
		AudioFormat target = MiscJavaAudio.getFormat(quality);
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		try
		{
			AudioFormat format = in.getFormat();
			AudioInputStream pcm = in;
			// Compressed sound (MP3, for example) is decoded to 16-bit PCM first.
			if (!format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) || format.getSampleSizeInBits() != 16)
			{
				AudioFormat decoded = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16,
						format.getChannels(), format.getChannels() * 2, format.getSampleRate(), false);
				pcm = AudioSystem.getAudioInputStream(decoded, in);
			}
			AudioInputStream out = AudioSystem.getAudioInputStream(target, pcm);
			File dest = FileManager.createTempFile(null, "audio", "wav", true);
			if (AudioSystem.write(out, AudioFileFormat.Type.WAVE, dest) == -1)
			{
				throw new IOException("Problems writing to file");
			}
			return dest;
		}
		finally
		{
			in.close();
		}
	}
}
