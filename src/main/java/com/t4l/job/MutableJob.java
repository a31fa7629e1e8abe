package com.t4l.job;

/**
 * A Job whose priority can be changed. The JobManager files a job under the
 * priority it has when it is added.
 */
public abstract class MutableJob implements Job
{
    private int priority = MEDIUM_PRIORITY;

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }
}
