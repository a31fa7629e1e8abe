/*
 * Stand-in for quicktime.std.movies.media.Media of Apple's QuickTime for Java, a host library that
 * this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.util.QTHandle;

public class Media extends QTObject
{
  public int getTimeScale() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getSampleCount() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public MediaSample getSample(int maxSize, int time, int maxSamples) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void beginEdits() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void endEdits() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getDuration() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int addSample(QTHandle data, int offset, int size, int duration, SampleDescription description, int numberOfSamples, int flags) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public HandlerDescription getHandlerDescription() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
