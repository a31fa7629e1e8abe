/*
 * Stand-in for quicktime.app.view.QTImageProducer of Apple's QuickTime for Java, a host library
 * that this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import quicktime.QTException;

public class QTImageProducer implements ImageProducer
{
  public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void addConsumer(ImageConsumer ic)
  {
    throw new IllegalStateException("QuickTime for Java is not available");
  }

  public boolean isConsumer(ImageConsumer ic)
  {
    return false;
  }

  public void removeConsumer(ImageConsumer ic)
  {
  }

  public void startProduction(ImageConsumer ic)
  {
    throw new IllegalStateException("QuickTime for Java is not available");
  }

  public void requestTopDownLeftRightResend(ImageConsumer ic)
  {
  }
}
