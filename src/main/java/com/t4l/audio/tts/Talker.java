/*
 * Picks a platform speech engine at construction and forwards every TalkerInterface call to it.
 * Windows OS codes select WinTalker, a Mac selects MacIOTalker, and anything else selects
 * FreeTTSTalker. Any Throwable during setup is logged and rethrown as IllegalArgumentException, so
 * a Talker that constructs always reports isInitialized true. Setup prints the engine's current
 * voice, and the elapsed time as well when debugging.
 */
package com.t4l.audio.tts;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

public class Talker implements TalkerInterface
{
	TalkerInterface talker;
	boolean isInitialized;
	
	public Talker()
	{
		isInitialized=false;
		try
		{
			long s=System.currentTimeMillis();
			// OS codes 10 and 11 use the native Windows talker
			if ((OSTricks.getOS() == 10) || (OSTricks.getOS() == 11))
			{
				talker = new WinTalker();
			}
			else if (OSTricks.usingMac)
			{
				talker = new MacIOTalker();
			}
			else
			{
				talker = new FreeTTSTalker();
			}
			// The engine's getVoice runs during construction, so an error from it counts as a
			// failed initialization.
			String t="Talker Initialized Voice: \"" + getVoice() + "\"";
			if (Debugger.isDebugging())
			{
				t=t + " " + (System.currentTimeMillis()-s) + "ms";
			}
			System.out.println(t);
			isInitialized=true;
		}
		catch (Throwable e)
		{
			ErrorManager.println(e);
			throw new IllegalArgumentException("Error trying to initialize Text to Speech on this system.");
		}
	}
	
	public boolean isInitialized()
	{
		return isInitialized;
	}
	
	public void dispose()
	{
		talker.dispose();
	}

	public void start()
	{
		talker.start();
	}

	public void stop()
	{
		// This is the only forwarding method that checks the engine for null.
		if (talker != null)
		{
			talker.stop();
		}
	}

	public void pause()
	{
		talker.pause();
	}

	public float getPitch()
	{
		return talker.getPitch();
	}

	public void setPitch(float pitch)
	{
		talker.setPitch(pitch);
	}

	public float getRate()
	{
		return talker.getRate();
	}

	public void setRate(float rate)
	{
		talker.setRate(rate);

	}

	public String getText()
	{
		return talker.getText();
	}

	public void setText(String s)	
	{
		talker.setText(s);
	}

	public String getVoice()
	{
		return talker.getVoice();
	}

	public void setVoice(String voice)
	{
		talker.setVoice(voice);
	}

	public float getVolume()
	{
		return talker.getVolume();
	}

	public void setVolume(float volume)
	{
		talker.setVolume(volume);
	}

	public String[] getVoices()
	{
		return talker.getVoices();
	}
}
