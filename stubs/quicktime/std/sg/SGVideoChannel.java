/*
 * Stand-in for quicktime.std.sg.SGVideoChannel of Apple's QuickTime for Java, a host library that
 * this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.QDRect;

public class SGVideoChannel extends QTObject
{
  public SGVideoChannel(SequenceGrabber grabber) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setDevice(String name) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public SGDeviceList getDeviceList(int flags) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setBounds(QDRect bounds) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setUsage(int usage) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void settingsDialog() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public SGDataSourceName getDataSourceName() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
