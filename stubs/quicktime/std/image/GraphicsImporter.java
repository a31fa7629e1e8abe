/*
 * Stand-in for quicktime.std.image.GraphicsImporter of Apple's QuickTime for Java, a host library
 * that this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDRect;
import quicktime.std.movies.media.DataRef;

public class GraphicsImporter extends QTObject
{
  public GraphicsImporter(DataRef dataRef) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public GraphicsImporter(QTFile file) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public Pict getAsPicture() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public QDRect getBoundsRect() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
