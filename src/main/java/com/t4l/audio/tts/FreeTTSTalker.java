/*
 * Speaks text through FreeTTS using a watcher thread that the constructor starts and that runs for
 * the life of the process. start() only raises a volatile flag. The watcher checks that flag every
 * 100 ms, stops any current voice, allocates the default voice and speaks the stored text on its
 * own thread. stop() can run on either the caller's or the watcher's thread, and it clears the
 * shared voice field before releasing that voice.
 */
package com.t4l.audio.tts;

import com.sun.speech.freetts.OutputQueue;
import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;

public class FreeTTSTalker implements TalkerInterface
{
	String text;
	
	/**
	 * Set by the watcher thread once a voice is allocated and cleared by stop(); a non-null value
	 * means a voice may still be speaking.
	 */
	volatile Voice voice;

	public FreeTTSTalker()
	{
		Thread t = new Thread(ttsRunnable, "TTS-Watcher");
		t.start();
	}
	
	/**
	 * Prefers the voice named "kevin16", falls back to the first name from getVoices(), and
	 * returns null when the manager lists no voices.
	 */
	private Voice getDefaultVoice()
	{
		VoiceManager voiceManager = VoiceManager.getInstance();
		Voice v = null;
		if (voiceManager.contains("kevin16"))
		{
			v = voiceManager.getVoice("kevin16");
		}
		else
		{
			String[] voices = getVoices();
			if ((voices != null) && (voices.length > 0))
			{
				v = voiceManager.getVoice(voices[0]);
			}
		}
		return v;
	}
	
	public void dispose()
	{
	}

	public float getPitch()
	{
		return 0f;
	}

	public float getRate()
	{
		return 0f;
	}

	public String getText()
	{
		return text;
	}

	public String getVoice()
	{
		return null;
	}

	public String[] getVoices()
	{
		VoiceManager voiceManager = VoiceManager.getInstance();
		Voice[] voices = voiceManager.getVoices();
		String[] names = new String[voices.length];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = voices[i].getName();
		}
		return names;
	}

	public float getVolume()
	{
		return 0;
	}

	public void pause()
	{
	}

	public void setPitch(float pitch)
	{
	}

	public void setRate(float rate)
	{
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setVoice(String voice)
	{
	}

	public void setVolume(float volume)
	{
	}

	public void start()
	{
		if (voice != null)
		{
			stop();
		}
		// The watcher thread sees this within about 100 ms, so the caller returns at once and the
		// speech runs on the watcher thread.
		ttsSpeak = true;
	}
	
	private volatile boolean ttsSpeak=false;
	Runnable ttsRunnable=new Runnable()
	{
		public void run()
		{
			while (true)
			{
				if (ttsSpeak)
				{
					if (voice != null)
					{
						stop();
					}
					// Cleared before speaking, so a start() that arrives while speak() is running
					// is picked up on the next pass of the loop.
					ttsSpeak = false;
					Voice ttsVoice = getDefaultVoice();
					if (ttsVoice != null)
					{
						ttsVoice.allocate();
						voice = ttsVoice;
						ttsVoice.speak(text);
					}
				}
				else
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException ie)
					{
						Thread.yield();
					}
				}
			}
		}
	};

	/**
	 * Synchronized because the caller and the watcher thread both call it; copying and clearing
	 * the field first means a second call finds null and does nothing. Queued output is dropped
	 * and the voice released only when the voice is loaded.
	 */
	public synchronized void stop()
	{
		Voice v = voice;
		voice = null;
		if ((v != null) && v.isLoaded())
		{
			OutputQueue oq = v.getOutputQueue();
			if (oq != null)
			{
				oq.removeAll();
			}
			v.endBatch();
			v.deallocate();
		}
	}
}
