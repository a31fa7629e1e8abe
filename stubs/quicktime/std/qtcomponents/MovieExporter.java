/*
 * Stand-in for quicktime.std.qtcomponents.MovieExporter of Apple's QuickTime for Java, a host
 * library that this machine cannot have. It only lets the project's code compile and run:
 * QTSession.open() always throws, so the code takes its no-QuickTime path. The members that would
 * reach QuickTime throw QTException, or IllegalStateException where the callers expect no checked
 * exception.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.std.comp.Component;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;

public class MovieExporter extends QTObject
{
  public MovieExporter(int subType) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public MovieExporter(Component component) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setProgressProc(MovieProgress progress) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void toFile(QTFile file, Movie movie, Track track, int startTime, int duration) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public boolean doUserDialog(Movie movie, Track track, int startTime, int duration) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public boolean validate(Movie movie, Track track) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public AtomContainer getExportSettingsFromAtomContainer() throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }

  public void setExportSettingsFromAtomContainer(AtomContainer settings) throws QTException
  {
    throw new QTException("QuickTime for Java is not available");
  }
}
