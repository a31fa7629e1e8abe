/*
 * Stand-in for quicktime.app.view.GraphicsImporterDrawer of Apple's QuickTime for Java, a host
 * library that this machine cannot have. It only lets the project's code compile and run:
 * QTSession.open() always throws, so the code takes its no-QuickTime path. The members that would
 * reach QuickTime throw QTException, or IllegalStateException where the callers expect no checked
 * exception.
 */
package quicktime.app.view;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDDimension;
import quicktime.std.image.GraphicsImporter;

public class GraphicsImporterDrawer
{
  public GraphicsImporterDrawer(GraphicsImporter importer) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public GraphicsImporterDrawer(QTFile file) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public QDDimension getOriginalSize() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
