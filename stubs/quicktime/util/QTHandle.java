/*
 * Stand-in for quicktime.util.QTHandle of Apple's QuickTime for Java, a host library that this
 * machine cannot have. It only lets the project's code compile and run: QTSession.open() always
 * throws, so the code takes its no-QuickTime path. The members that would reach QuickTime throw
 * QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;

public class QTHandle extends QTObject
{
  public QTHandle(byte[] data) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public QTHandle(int size, boolean clear) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getSize() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
