/*
 * Stand-in for quicktime.qd.QDGraphics of Apple's QuickTime for Java, a host library that this
 * machine cannot have. It only lets the project's code compile and run: QTSession.open() always
 * throws, so the code takes its no-QuickTime path. The members that would reach QuickTime throw
 * QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;

public class QDGraphics extends QTObject
{
  public QDGraphics(QDRect bounds) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public QDGraphics(int pixelFormat, QDRect bounds) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public PixMap getPixMap()
  {
    throw new IllegalStateException("QuickTime for Java is not available");
  }
}
