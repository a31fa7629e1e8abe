/*
 * Stand-in for quicktime.QTException of Apple's QuickTime for Java, a host library that this
 * machine cannot have. It only lets the project's code compile and run: QTSession.open() always
 * throws, so the code takes its no-QuickTime path. The members that would reach QuickTime throw
 * QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime;

public class QTException extends Exception
{
  private int errorCode;

  public QTException(String message)
  {
    super(message);
    errorCode = -1;
  }

  public int errorCode()
  {
    return errorCode;
  }

  public static String errorCodeToString(int code)
  {
    return "QuickTime error " + code;
  }
}
