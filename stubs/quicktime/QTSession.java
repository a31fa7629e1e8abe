/*
 * Stand-in for quicktime.QTSession of Apple's QuickTime for Java, a host library that this machine
 * cannot have. It only lets the project's code compile and run: QTSession.open() always throws, so
 * the code takes its no-QuickTime path. The members that would reach QuickTime throw QTException,
 * or IllegalStateException where the callers expect no checked exception.
 */
package quicktime;

public class QTSession
{
  /** Always fails: QuickTime is not installed on this machine. */
  public static void open() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public static void close()
  {
  }

  /** No session is ever open. */
  public static boolean isInitialized()
  {
    return false;
  }

  public static int getMajorVersion()
  {
    throw new IllegalStateException("No QuickTime session is open");
  }

  public static int getQTVersion()
  {
    throw new IllegalStateException("No QuickTime session is open");
  }
}
