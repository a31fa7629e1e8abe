/*
 * Stand-in for quicktime.io.OpenMovieFile of Apple's QuickTime for Java, a host library that this
 * machine cannot have. It only lets the project's code compile and run: QTSession.open() always
 * throws, so the code takes its no-QuickTime path. The members that would reach QuickTime throw
 * QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;

public class OpenMovieFile extends QTObject
{
  public static OpenMovieFile asRead(QTFile file) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void close() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
