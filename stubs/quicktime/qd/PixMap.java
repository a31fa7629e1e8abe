/*
 * Stand-in for quicktime.qd.PixMap of Apple's QuickTime for Java, a host library that this machine
 * cannot have. It only lets the project's code compile and run: QTSession.open() always throws, so
 * the code takes its no-QuickTime path. The members that would reach QuickTime throw QTException,
 * or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.qd;

import quicktime.QTObject;
import quicktime.util.RawEncodedImage;

public class PixMap extends QTObject
{
  public int getPixelFormat()
  {
    throw new IllegalStateException("QuickTime for Java is not available");
  }

  public int getPixelSize()
  {
    throw new IllegalStateException("QuickTime for Java is not available");
  }

  public int getRowBytes()
  {
    throw new IllegalStateException("QuickTime for Java is not available");
  }

  public RawEncodedImage getPixelData()
  {
    throw new IllegalStateException("QuickTime for Java is not available");
  }
}
