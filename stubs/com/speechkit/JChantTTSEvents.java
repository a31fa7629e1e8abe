/*
 * Stand-in for com.speechkit.JChantTTSEvents of Chant SpeechKit, a commercial Windows speech
 * engine that this machine cannot have. It only lets the project's code compile: nothing
 * constructs WinTalker, and every member here throws UnsupportedOperationException.
 */
package com.speechkit;

public interface JChantTTSEvents
{
  void hasEvent(Object level, Object data);
}
