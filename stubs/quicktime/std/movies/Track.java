/*
 * Stand-in for quicktime.std.movies.Track of Apple's QuickTime for Java, a host library that this
 * machine cannot have. It only lets the project's code compile and run: QTSession.open() always
 * throws, so the code takes its no-QuickTime path. The members that would reach QuickTime throw
 * QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.movies.media.Media;

public class Track extends QTObject
{
  public Media getMedia() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void insertMedia(int trackStart, int mediaTime, int mediaDuration, float rate) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
