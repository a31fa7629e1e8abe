/*
 * Stand-in for quicktime.util.RawEncodedImage of Apple's QuickTime for Java, a host library that
 * this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;

public class RawEncodedImage extends QTObject
{
  public static RawEncodedImage fromQTHandle(QTHandle handle) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getSize() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public byte[] getBytes()
  {
    throw new IllegalStateException("QuickTime for Java is not available");
  }

  public void copyToArray(int offset, byte[] dst, int dstOffset, int length) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void copyFromArray(int offset, byte[] src, int srcOffset, int length) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
