package com.t4l.job;

/**
 *  Jobs are worker objects that can be added to the JobManager, of which
 *  there are several concrete implementations.
 */
public interface Job extends Runnable
{
    /**
     * Bounds of the priority scale. The JobManager runs the highest value first and never checks a
     * priority against these bounds.
     */
    public final static int MINIMUM_PRIORITY = 0;
    public final static int MAXIMUM_PRIORITY = 100;
    public final static int MEDIUM_PRIORITY = 50;

    public void run(); // inherited, listed for javadocs only
    public int getPriority();

    /**
     *  An AWTJob is defined as any Job that interacts with the operating system
     *  windowing system.  Be careful if you implement this directly.
     *  <br>
     *  The JobManager will store the AWTJob until it receives
     *  a setAWTThreadSuspended(false) call.
     */
    public static interface AWTJob extends Job {}

}
