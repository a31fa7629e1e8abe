/*
 * Stand-in for quicktime.io.QTFile of Apple's QuickTime for Java, a host library that this machine
 * cannot have. It only lets the project's code compile and run: QTSession.open() always throws, so
 * the code takes its no-QuickTime path. The members that would reach QuickTime throw QTException,
 * or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.io;

import java.io.File;

import quicktime.QTException;

public class QTFile extends File
{
  public QTFile(File file)
  {
    super(file.getPath());
  }

  public QTFile(String path)
  {
    super(path);
  }

  public void createMovieFile(int creator, int flags) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
