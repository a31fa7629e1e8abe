/*
 * Stand-in for quicktime.std.image.QTImage of Apple's QuickTime for Java, a host library that this
 * machine cannot have. It only lets the project's code compile and run: QTSession.open() always
 * throws, so the code takes its no-QuickTime path. The members that would reach QuickTime throw
 * QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;

public class QTImage
{
  public static int getMaxCompressionSize(QDGraphics src, QDRect srcRect, int colorDepth, int quality, int cType, CodecComponent codec) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
