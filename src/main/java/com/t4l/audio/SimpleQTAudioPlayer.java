/*
 * Plays an audio file through a QuickTime Movie. setFile checks that the file exists, stops and
 * disposes any earlier movie, then opens the new one. play rewinds and starts the movie, applies
 * the stored volume, and then blocks while polling the movie's rate. Change listeners fire when
 * playback starts and when the rate falls to zero. The volume field keeps its value across files
 * and is applied at every play.
 */
package com.t4l.audio;

import com.t4l.io.MiscIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

/**
 * This class can be used to play simple audio.
 */
public class SimpleQTAudioPlayer extends SimpleAudioPlayer {

	Movie movie;
  float volume = 1f;
  static Vector supportedTypes;

  public SimpleQTAudioPlayer (File file)
    throws Exception {
    setFile (file);
  }

  public static boolean supportsFile (File file) {
    // The type list is built on first use; Vector.contains then needs an exact string match with
    // the type from MiscIO.
    if (supportedTypes == null) {
      supportedTypes = new Vector();
      String readableTypes[] =
        {"wav", "aif", "aiff", "mov", "moov", "au", "mp3", "mpg3", "wave",
         "aifc", "midi", "mid", "m4v", "mp4", "mpg4", "m4a", "m4p"};
      for (int i = 0; i < readableTypes.length; i++) {
        supportedTypes.add(readableTypes[i]);
      }
    }
    String type = MiscIO.getFileType(file, true);

    return supportedTypes.contains(type);
  }

  public void setFile (File file)
    throws Exception {
    // A missing file throws before the current movie is touched, so it stays playable.
    if (! file.exists()) {
      System.err.println (file.getAbsolutePath());
      throw new FileNotFoundException();
    }
    super.setFile(file);

    // Failures while releasing the old movie are ignored so the new file still opens.
    try {
      if (movie != null) {
        stop();
        dispose();
      }
    }
    catch (Exception e) {}
    QTFile f = new QTFile(file);
    OpenMovieFile omf = OpenMovieFile.asRead(f);
    movie = Movie.fromFile(omf);
    TaskAllMovies.addMovieAndStart();


  }

  public void play ()
    throws Exception {

    movie.goToBeginning();
    movie.start();
    movie.setVolume(volume);
    fireChangeListeners();
    try {
      // The calling thread is held until the movie's rate drops to 0, checking every 50 ms.
      while (movie.getRate() != 0) {
        try {
          Thread.sleep(50);
        }
        catch (InterruptedException e) {
          // On interrupt the flag is restored and play returns without the closing
          // fireChangeListeners call.
          Thread.currentThread().interrupt();
          return;
        }
        catch (Exception e) {
          Thread.currentThread().yield();
        }
      }
      fireChangeListeners();
    }
    catch  (Exception e) {}
  }



  public void stop ()
    throws Exception {
    movie.stop ();
    // Moving to the end leaves isPlaying false and makes the next play restart from the beginning.
    movie.goToEnd();
    fireChangeListeners();
  }

  public boolean isPlaying () {
    if (movie == null) {
      return false;
    }
    try {
      if (movie.getRate() != 0) {
        return true;
      }
    }
    catch  (Throwable t) {}
    return false;
  }

  public void dispose ()
    throws Exception {
    movie.disposeQTObject();
    movie = null;
  }

	/**
   * Returns the volume setting, a float
   * between 0.0f and 1.0f.
   * 0f is silence.
   */
  public float getVolume () {
    return volume;
  }

  public void setVolume (float v) {
    // The value is kept even with no movie loaded, so the next play applies it.
    if (volume != v) {
      volume = v;
      if (movie != null) {
        try {
          movie.setVolume(v);
        }
        catch  (Throwable t) {}
      }
    }
  }


}
