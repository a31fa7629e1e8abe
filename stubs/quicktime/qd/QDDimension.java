/*
 * Stand-in for quicktime.qd.QDDimension of Apple's QuickTime for Java, a host library that this
 * machine cannot have. It only lets the project's code compile and run: QTSession.open() always
 * throws, so the code takes its no-QuickTime path. The members that would reach QuickTime throw
 * QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.qd;

public class QDDimension
{
  private int width, height;

  public QDDimension(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }
}
