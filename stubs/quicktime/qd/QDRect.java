/*
 * Stand-in for quicktime.qd.QDRect of Apple's QuickTime for Java, a host library that this machine
 * cannot have. It only lets the project's code compile and run: QTSession.open() always throws, so
 * the code takes its no-QuickTime path. The members that would reach QuickTime throw QTException,
 * or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.qd;

import java.awt.Dimension;

public class QDRect
{
  private int x, y, width, height;

  public QDRect(int width, int height)
  {
    this(0, 0, width, height);
  }

  public QDRect(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public QDRect(Dimension d)
  {
    this(0, 0, d.width, d.height);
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
