/*
 * Stand-in for quicktime.std.movies.Movie of Apple's QuickTime for Java, a host library that this
 * machine cannot have. It only lets the project's code compile and run: QTSession.open() always
 * throws, so the code takes its no-QuickTime path. The members that would reach QuickTime throw
 * QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;

public class Movie extends QTObject
{
  /**
   * Unlike QuickTime for Java, whose Movie.fromFile returns the movie read from the open file,
   * this stub always throws, as createMovieFile below also does, so neither factory in this file
   * yields a Movie.
   */
  public static Movie fromFile(OpenMovieFile file) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public static Movie createMovieFile(QTFile file, int creator, int flags) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public float getRate() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setRate(float rate) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getTime() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getDuration() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getTimeScale() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setTimeValue(int time) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void start() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void stop() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void goToBeginning() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void goToEnd() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setVolume(float volume) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public int getTrackCount() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public Track getIndTrack(int index) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public Track getTrack(int id) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public Track addTrack(float width, float height, float volume) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setSelection(int time, int duration) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public Movie copySelection() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setActive(boolean active) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public QDRect getBounds() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void flatten(int flags, QTFile file, int creator, int scriptTag, int createFlags, int resId, String resName) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setProgressProc(MovieProgress progress) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
