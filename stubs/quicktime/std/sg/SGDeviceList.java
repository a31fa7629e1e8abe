/*
 * Stand-in for quicktime.std.sg.SGDeviceList of Apple's QuickTime for Java, a host library that
 * this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTObject;

public class SGDeviceList extends QTObject
{
  public int getCount() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getSize() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getSelectedIndex() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public SGDeviceName getDeviceName(int index) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
