/*
 * Stand-in for quicktime.std.image.CodecComponent of Apple's QuickTime for Java, a host library
 * that this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std.image;

public class CodecComponent
{
  public static final CodecComponent anyCodec = new CodecComponent();
  public static final CodecComponent bestFidelityCodec = new CodecComponent();

  private CodecComponent()
  {
  }
}
