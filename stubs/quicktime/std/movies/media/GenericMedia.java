/*
 * Stand-in for quicktime.std.movies.media.GenericMedia of Apple's QuickTime for Java, a host
 * library that this machine cannot have. It only lets the project's code compile and run:
 * QTSession.open() always throws, so the code takes its no-QuickTime path. The members that would
 * reach QuickTime throw QTException, or IllegalStateException where the callers expect no checked
 * exception.
 */
package quicktime.std.movies.media;

import quicktime.QTException;

public class GenericMedia extends Media
{
  public int getMediaType() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
