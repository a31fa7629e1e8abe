package com.t4l.job;

/**
 * A Job that only waits: it holds up the jobs queued after it in its
 * JobManager for the given time.
 */
public class SleepJob implements Job
{
    private final long millis;

    /**
     * @param millis how long the job waits, in milliseconds
     */
    public SleepJob(long millis)
    {
        this.millis = millis;
    }

    /**
     * Runs before any job of lower priority that is waiting in the queue.
     */
    public int getPriority()
    {
        return MAXIMUM_PRIORITY;
    }

    public void run()
    {
        long end = System.currentTimeMillis() + millis;
        long left = millis;
        while (left > 0)
        {
            try
            {
                Thread.sleep(left);
            }
            catch (InterruptedException e)
            {
                Thread.yield();
            }
            left = end - System.currentTimeMillis();
        }
    }
}
