/*
 * Stand-in for quicktime.std.image.GraphicsExporter of Apple's QuickTime for Java, a host library
 * that this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;

public class GraphicsExporter extends QTObject
{
  public GraphicsExporter(int subType) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setInputGWorld(QDGraphics g) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setInputGraphicsImporter(GraphicsImporter importer) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setOutputFile(QTFile file) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setResolution(int horizontal, int vertical) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getHorizontalResolution() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getVerticalResolution() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void drawInputImage(QDGraphics g, QDRect srcRect, QDRect dstRect) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int doExport() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
