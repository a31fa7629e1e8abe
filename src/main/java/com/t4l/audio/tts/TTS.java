/*
 * Static front end that lazily creates one shared Talker on first use. Each operation calls
 * initialize() when no talker exists, then forwards to it or returns a fallback: -1 for numeric
 * getters, "" for text and voice, and an empty array for the voice list. If construction throws,
 * failed stays set and later calls stop trying. Text passes through TTSUtils.badwordFilter before
 * it reaches the talker.
 */
package com.t4l.audio.tts;

public class TTS
{
	static Talker talker;

	/**
	 * Set only when Talker construction throws, and never reset, so one failure disables speech
	 * for the rest of the run.
	 */
	static boolean failed=false;
	
	public static void initialize()
	{
		if (failed) return;
		try
		{
			talker = new Talker();
		}
		catch (Exception e)
		{
			failed=true;
			return;
		}
		// A talker that was built but is not initialized is dropped without setting failed, so the
		// next call tries again.
		if (!talker.isInitialized())
		{
			talker = null;
		}
	}
	
	public static boolean isAvailable()
	{
		if (talker==null)
		{
			initialize();
		}
		if (talker != null) return true;
		
		return false;
	}

	public static void dispose()
	{
		if (talker != null)
		{
			talker.dispose();
		}
	}

	public static void start()
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker != null)
		{
			talker.start();
		}
	}

	public static void stop()
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker != null)
		{
			talker.stop();
		}
	}

	public static void pause()
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker != null)
		{
			talker.pause();
		}
	}

	public static float getPitch()
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker == null)
		{
			return -1;
		}
		return talker.getPitch();
	}

	public static void setPitch(float pitch)
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker != null)
		{
			talker.setPitch(pitch);
		}
	}

	public static float getRate()
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker == null)
		{
			return -1;
		}
		return talker.getRate();
	}

	public static void setRate(float rate)
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker != null)
		{
			talker.setRate(rate);
		}
	}

	public static String getText()
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker == null)
		{
			return "";
		}
		return talker.getText();
	}

	public static void setText(String text)
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker != null)
		{
			// The filter drops listed words and rejoins the remaining tokens with leading spaces,
			// so "Hi, Bob!" is stored as " Hi Bob".
			talker.setText(TTSUtils.badwordFilter(text));
		}
	}

	public static String getVoice()
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker == null)
		{
			return "";
		}
		return talker.getVoice();
	}

	public static void setVoice(String voice)
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker != null)
		{
			talker.setVoice(voice);
		}
	}

	public static float getVolume()
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker == null)
		{
			return -1;
		}
		return talker.getVolume();
	}

	public static void setVolume(float volume)
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker != null)
		{
			talker.setVolume(volume);
		}
	}

	public static String[] getVoices()
	{
		if (talker == null)
		{
			initialize();
		}
		if (talker == null)
		{
			return new String[0];
		}
		return talker.getVoices();
	}
}
