/*
 * Stand-in for com.speechkit.JChantTTSEngine of Chant SpeechKit, a commercial Windows speech
 * engine that this machine cannot have. It only lets the project's code compile: nothing
 * constructs WinTalker, and every member here throws UnsupportedOperationException.
 */
package com.speechkit;

public class JChantTTSEngine
{
  public int getAPI()
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }

  public String getEngine()
  {
    throw new UnsupportedOperationException("SpeechKit is not available");
  }
}
