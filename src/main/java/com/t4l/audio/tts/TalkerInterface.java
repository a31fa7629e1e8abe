package com.t4l.audio.tts;

/**
 * A text-to-speech engine: the text to speak, the voice, and its pitch, rate and volume.
 */
public interface TalkerInterface
{
	public void dispose();

	public void start();

	public void stop();

	public void pause();

	public float getPitch();

	public void setPitch(float pitch);

	public float getRate();

	public void setRate(float rate);

	public String getText();

	public void setText(String s);

	public String getVoice();

	public void setVoice(String voice);

	public float getVolume();

	public void setVolume(float volume);

	public String[] getVoices();
}
