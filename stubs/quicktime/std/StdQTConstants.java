/*
 * Stand-in for quicktime.std.StdQTConstants of Apple's QuickTime for Java, a host library that
 * this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std;

public interface StdQTConstants
{
  /* Four-character codes, written as ints. */
  public static final int movieFileType = 0x4D6F6F56; // 'MooV'
  public static final int kMoviePlayer = 0x54564F44; // 'TVOD'
  public static final int videoMediaType = 0x76696465; // 'vide'
  public static final int mpegMediaType = 0x4D504547; // 'MPEG'
  public static final int musicMediaType = 0x6D757369; // 'musi'
  public static final int soundMediaType = 0x736F756E; // 'soun'
  public static final int kQTFileTypeWave = 0x57415645; // 'WAVE'
  public static final int createMovieFileDeleteCurFile = 0x80000000;
  public static final int createMovieFileDontCreateMovie = 0x40000000;
}
