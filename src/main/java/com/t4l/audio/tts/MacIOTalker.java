package com.t4l.audio.tts;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Text-to-speech on a Mac through the system's "say" command. The text is spoken by a child
 * process; pitch and volume are passed as embedded speech commands, and the rate in words per
 * minute.
 */
public class MacIOTalker implements TalkerInterface
{
	/**
	 * The words per minute spoken at a rate of 1.
	 */
	static final int NORMAL_WORDS_PER_MINUTE = 175;

	/**
	 * The pitch base spoken at a pitch of 1.
	 */
	static final int NORMAL_PITCH_BASE = 50;

	String command = "/usr/bin/say";
	String text;
	String voice;
	float pitch = 1f;
	float rate = 1f;
	float volume = 1f;
	Process process;

	public MacIOTalker()
	{
		// Fails here, like the other talkers, when the system cannot speak.
		if (!new java.io.File(command).exists())
		{
			throw new UnsupportedOperationException("\"" + command + "\" was not found.");
		}
	}

	public void dispose()
	{
		stop();
	}

	public synchronized void start()
	{
		stop();
		if (text == null)
		{
			return;
		}
		Vector args = new Vector();
		args.add(command);
		if (voice != null)
		{
			args.add("-v");
			args.add(voice);
		}
		args.add("-r");
		args.add(String.valueOf(Math.round(NORMAL_WORDS_PER_MINUTE * rate)));
		// Embedded commands set the volume (0 to 1) and the pitch base before the text.
		StringBuffer sb = new StringBuffer();
		sb.append("[[volm ").append(volume).append("]] ");
		sb.append("[[pbas ").append(Math.round(NORMAL_PITCH_BASE * pitch)).append("]] ");
		sb.append(text);
		args.add(sb.toString());
		try
		{
			ProcessBuilder pb = new ProcessBuilder((String[]) args.toArray(new String[args.size()]));
			pb.redirectErrorStream(true);
			process = pb.start();
		}
		catch (Exception e)
		{
			process = null;
			throw new RuntimeException(e.getMessage());
		}
	}

	public synchronized void stop()
	{
		if (process != null)
		{
			process.destroy();
			process = null;
		}
	}

	/**
	 * The say command cannot pause, so speech stops.
	 */
	public void pause()
	{
		stop();
	}

	public float getPitch()
	{
		return pitch;
	}

	public void setPitch(float pitch)
	{
		this.pitch = pitch;
	}

	public float getRate()
	{
		return rate;
	}

	public void setRate(float rate)
	{
		this.rate = rate;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String s)
	{
		text = s;
	}

	/**
	 * Returns the chosen voice, or the system's first voice when none was chosen.
	 */
	public String getVoice()
	{
		if (voice == null)
		{
			String[] voices = getVoices();
			if (voices.length > 0)
			{
				return voices[0];
			}
		}
		return voice;
	}

	public void setVoice(String voice)
	{
		this.voice = voice;
	}

	public float getVolume()
	{
		return volume;
	}

	public void setVolume(float volume)
	{
		this.volume = volume;
	}

	/**
	 * Lists the voices that "say -v ?" reports: the first word of each line.
	 */
	public String[] getVoices()
	{
		Vector v = new Vector();
		try
		{
			Process p = new ProcessBuilder(new String[] { command, "-v", "?" }).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String s;
			while ((s = in.readLine()) != null)
			{
				s = s.trim();
				if (s.length() == 0)
				{
					continue;
				}
				int i = s.indexOf(' ');
				v.add(i == -1 ? s : s.substring(0, i));
			}
			in.close();
			p.waitFor();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
		return (String[]) v.toArray(new String[v.size()]);
	}
}
