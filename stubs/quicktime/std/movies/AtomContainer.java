/*
 * Stand-in for quicktime.std.movies.AtomContainer of Apple's QuickTime for Java, a host library
 * that this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.util.QTHandle;

public class AtomContainer extends QTObject
{
  public AtomContainer() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public static AtomContainer fromQTHandle(QTHandle handle) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setAtomData(Atom atom, byte[] data) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public byte[] getBytes() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getSize() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void copyFromArray(int offset, byte[] src, int srcOffset, int length) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
