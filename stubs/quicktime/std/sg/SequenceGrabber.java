/*
 * Stand-in for quicktime.std.sg.SequenceGrabber of Apple's QuickTime for Java, a host library that
 * this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;

public class SequenceGrabber extends QTObject
{
  public SequenceGrabber() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setDataOutput(QTFile file, int flags) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void prepare(boolean prepareForPreview, boolean prepareForRecord) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void startRecord() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void startPreview() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void stop() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public boolean isRecordMode() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public boolean isPreviewMode() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void idle() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public boolean idleMore() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void release() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void disposeChannel(SGSoundChannel channel) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void disposeChannel(SGVideoChannel channel) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setGWorld(QDGraphics g, Object device) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
