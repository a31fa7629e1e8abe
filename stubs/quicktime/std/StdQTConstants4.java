/*
 * Stand-in for quicktime.std.StdQTConstants4 of Apple's QuickTime for Java, a host library that
 * this machine cannot have. It only lets the project's code compile and run: QTSession.open()
 * always throws, so the code takes its no-QuickTime path. The members that would reach QuickTime
 * throw QTException, or IllegalStateException where the callers expect no checked exception.
 */
package quicktime.std;

public interface StdQTConstants4
{
}
