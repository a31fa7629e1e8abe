/*
 * Stand-in for quicktime.util.QTUtils of Apple's QuickTime for Java, a host library that this
 * machine cannot have. It only lets the project's code compile and run: QTSession.open() always
 * throws, so the code takes its no-QuickTime path. The members that would reach QuickTime throw
 * QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.util;

public class QTUtils
{
  /** Nothing is held outside the Java heap here, so there is nothing to reclaim. */
  public static void reclaimMemory()
  {
  }

  /** Packs a four-character code into an int, first character in the highest byte. */
  public static int toOSType(String s)
  {
    int result = 0;
    for (int i = 0; i < 4; i++)
    {
      int c = i < s.length() ? (s.charAt(i) & 0xff) : ' ';
      result = (result << 8) | c;
    }
    return result;
  }

  /** Unpacks a four-character code from an int. */
  public static String fromOSType(int type)
  {
    char[] c = new char[4];
    for (int i = 0; i < 4; i++)
    {
      c[i] = (char) ((type >>> (24 - 8 * i)) & 0xff);
    }
    return new String(c);
  }
}
