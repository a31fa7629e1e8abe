/*
 * Stand-in for quicktime.std.movies.media.VideoMedia of Apple's QuickTime for Java, a host library
 * that this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Track;

public class VideoMedia extends Media
{
  public VideoMedia(Track track, int timeScale) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public ImageDescription getImageDescription(int index) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getSampleDescriptionCount() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
