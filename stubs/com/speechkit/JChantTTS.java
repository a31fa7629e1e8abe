/*
 * Stand-in for com.speechkit.JChantTTS of Chant SpeechKit, a commercial Windows speech engine that
 * this machine cannot have. It only lets the project's code compile: nothing constructs WinTalker,
 * and every member here throws UnsupportedOperationException.
 */
package com.speechkit;

public class JChantTTS
{
  public JChantTTS(boolean visible)
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }

  public void setStringProperty(int property, String value)
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }

  public String getStringProperty(int property)
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }

  public void setNumberProperty(int property, int value)
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }

  public int getNumberProperty(int property)
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }

  public int getResourceCount(int resourceType, int flags)
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }

  public JChantTTSEngine getChantTTSEngine(int index)
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }

  public void startPlayback(String text)
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }

  public void stopPlayback()
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }

  public void pausePlayback()
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }

  /** Public, as the caller releases the engine through it. */
  public void finalize()
  {
  }
}
