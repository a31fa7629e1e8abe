/*
 * Stand-in for quicktime.std.comp.Component of Apple's QuickTime for Java, a host library that
 * this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.comp;

import quicktime.QTException;
import quicktime.QTObject;

public class Component extends QTObject
{
  public Component(int type, int subType) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
