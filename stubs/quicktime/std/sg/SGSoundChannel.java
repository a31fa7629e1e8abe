/*
 * Stand-in for quicktime.std.sg.SGSoundChannel of Apple's QuickTime for Java, a host library that
 * this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTObject;

public class SGSoundChannel extends QTObject
{
  public SGSoundChannel(SequenceGrabber grabber) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public SGDeviceList getDeviceList(int flags) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setUsage(int usage) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getUsage() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getRecordChunkSize() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void settingsDialog() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setVolume(float volume) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
