/*
 * Stand-in for quicktime.std.image.CSequence of Apple's QuickTime for Java, a host library that
 * this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.util.RawEncodedImage;

public class CSequence extends QTObject
{
  public CSequence(QDGraphics src, QDRect srcRect, int colorDepth, int cType, CodecComponent codec, int spatialQuality, int temporalQuality, int keyFrameRate, Object clut, int flags) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public ImageDescription getDescription() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public CompressedFrameInfo compressFrame(QDGraphics src, QDRect srcRect, int flags, RawEncodedImage data) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
