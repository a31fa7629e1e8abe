package com.t4l.job;

import com.t4l.Cancellable;
import com.t4l.action.ActionManager;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.swing.JIdler;
import com.t4l.window.WindowManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  JobManager is a convenience class for executing jobs in the background.
 *  Job execution is asychronous, although jobs with higher priorities will
 *  be executed first.  Multiple JobManager instances are available. The two
 *  premade static instances are background and initializer. Background is
 *  self explanatory, initializer jobs are jobs that should be executed as soon
 *  as possible.
 */
public class JobManager
{
    static Vector managers = new Vector();
    public static JobManager background = new JobManager("Background");
    public static JobManager initializer = new JobManager("Initializer");

    private Object queueLock = new Object();
    private TreeMap queue;
    private Thread queueThread;
    private long threadStartTime;
    private boolean active = true;
    private boolean awtThreadSuspended = false;

    {
        threadStartTime = System.currentTimeMillis();
    }

    /**
     *  Returns true if jobs execute in this JobManager. By default it returns
     *  true, unless setActive(false) is invoked.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     *  If an AWTJob is added to the JobManager, and it has been suspended, the
     *  Job will not be executed until this value is set to false.
     */
    public boolean isAWTThreadSuspended()
    {
        synchronized(queueLock)
        {
            return awtThreadSuspended;
        }
    }
    /**
     *  If set to true, the JobManager will halt execution of AWTJobs. This
     *  is WRONG unless you know that you have a very good reason....
     */
    public void setAWTThreadSuspended(boolean b)
    {
        synchronized(queueLock)
        {
            awtThreadSuspended = b;
        }
    }
    /**
     *  Returns true if all Job queues are empty, otherwise returns false.
     */
    public boolean isFinished()
    {
        synchronized(queueLock)
        {
            // The queue stays null until the first addJob.
            if (queue == null)
                return true;
            for (Iterator i = queue.keySet().iterator(); i.hasNext();)
            {
                Object key = i.next();
                Object obj = queue.get(key);
                if (obj instanceof Vector)
                {
                    Vector v = (Vector)obj;
                    if (v.size() > 0)
                        return false;
                }
                else
                if (obj instanceof Job)
                {
                    return false;
                }
            }
            return true;
        }
    }
    /**
     *  Sets the running status of Jobs in this JobManager. If true, jobs are queued
     *  and executed, otherwise they are only queued.
     */
    public void setActive(boolean b)
    {
        setActive(b,false);
    }
    private int runningActiveCount = 0;
    /**
     *  Sets the running status of Jobs in this JobManager. If true, jobs are queued
     *  and executed, otherwise they are only queued.
     *  <br><br>
     *  If useRunningCount is true, a running count is incremented for true and
     *  decremented for false, and the manager is active while the count is not
     *  negative. The count is reset whenever the active state changes.
     */
    public void setActive(boolean b, boolean useRunningCount)
    {
        if (useRunningCount)
        {
            if (b)
                runningActiveCount++;
            else
                runningActiveCount--;
            // The nested call resets the count only when the active state actually flips. For
            // example, starting active at 0, true gives 1 and stays active. False then gives 0,
            // and another false gives -1, which deactivates and resets the count to 0.
            setActive(runningActiveCount >= 0,false);
        }
        else
        {
            if (active == b)
                return;
            active = b;
            runningActiveCount = 0;
            fireChangeListeners();
        }
    }
    /**
     *  Registers a ChangeListener. A ChangeEvent will be fired when the
     *  JobManager's active value changes.
     */
    public void addChangeListener(ChangeListener l)
    {
        if (listeners == null)
            listeners = new Vector();
        // Adding the same listener twice has no effect.
        if (listeners.contains(l))
            return;
        listeners.add(l);
    }
    /**
     *  Removes a ChangeListener from this JobManager object.
     */
    public void removeChangeListener(ChangeListener l)
    {
        if (listeners == null)
            return;
        listeners.remove(l);
    }
    private void fireChangeListeners()
    {
        if (listeners == null)
            return;
        for (int i=0;i<listeners.size();i++)
        {
            ChangeListener l = (ChangeListener)listeners.get(i);
            try
            {
                // A listener that throws is printed and does not stop the remaining listeners. A
                // new event is created for each listener.
                l.stateChanged(new ChangeEvent(this));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    private Vector listeners;
    /**
     *  Returns when all Jobs in a particular queue for a particular Job class
     *  has finished.
     */
    public void finishJobs(Class c)
    {
        // Blocks the caller, polling every 25 ms. A job taken off the queue still counts while it
        // runs, so this returns only after the last matching job has finished.
        if (queue == null)
            return;
        boolean b = true;
        while (b)
        {
            b = doJobsExist(c);
            try
            {
                Thread.sleep(25);
            }
            catch (Exception e)
            {
                Thread.yield();
            }
        }
    }
    private boolean doJobsExist(Class c)
    {
        if (queue == null)
            return false;
        synchronized(queueLock)
        {
            Collection collection = queue.values();
            for (Iterator iter = collection.iterator(); iter.hasNext();)
            {
                Object obj = iter.next();
                if (obj instanceof Vector)
                {
                    Vector v = (Vector)obj;
                    for (int i=0;i<v.size();i++)
                    {
                        Object t = v.get(i);
                        // isInstance matches subclasses. A Runnable added through addJob(Runnable)
                        // is stored as a wrapper, so its own class will not match here.
                        if (c.isInstance(t))
                            return true;
                    }
                }
                else
                {
                    if (c.isInstance(obj))
                        return true;
                }
            }
            return c.isInstance(runningJob);
        }
    }
    /**
     *  Adds a Runnable. If this is a Cancellable object, the Job will wrapped
     *  as a CancellableJobWrapper, otherwise it will be wrapped as a regular Job.
     *  Both Job types will return a job priority of 50 when their getPriority
     *  method is invoked.
     */
    public void addJob(Runnable r)
    {
        // Both wrappers report priority 50, the same as MEDIUM_PRIORITY.
        if (r instanceof Cancellable)
            addJob(new CancellableJobWrapper(r));
        else
            addJob(new JobWrapper(r));
    }
    /**
     *  Adds a Job to this JobManager.
     */
    public void addJob(Job job)
    {
        synchronized(queueLock)
        {
            if (queue == null)
                queue = new TreeMap();
            guaranteeQueueRunning();
            // Each priority key maps either to one Job or to a Vector of Jobs in arrival order. A
            // second job at the same priority turns the single entry into a Vector holding both.
            Object key = new Integer(job.getPriority());
            Object obj = queue.get(key);
            if (obj == null)
                queue.put(key,job);
            else
            if (obj instanceof Vector)
            {
                Vector v = (Vector)obj;
                v.add(job);
            }
            else
            if (obj instanceof Job)
            {
                Vector v = new Vector();
                v.add(obj);
                v.add(job);
                queue.remove(key);
                queue.put(key,v);
            }
            jobTotal++;
        }
    }
    /**
     *  Constructs a JobManager. It is more common to reference the two
     *  static instances rather than create a new one.
     */
    public JobManager(String threadName)
    {
        this.threadName = threadName;
        // Held weakly so this list never keeps a manager alive. Cleared entries are dropped in
        // priorityChangedGlobal.
        managers.add(new WeakReference(this));
    }
    String threadName;
    /**
     *  Notifies every JobManager of a Job priority change. It should be invoked
     *  whenever the Job priority changes. If not, the Job may not
     *  be executed according to priority order.
     */
    protected static void priorityChangedGlobal(Job job, int oldPriority, int newPriority)
    {
        for (int i=0;i<managers.size();i++)
        {
            WeakReference r =(WeakReference)managers.get(i);
            JobManager m    = (JobManager)r.get();
            if (m == null)
            {
                // Step back so the entry shifted into slot i is not skipped.
                managers.remove(i);
                i--;
            }
            else
                m.priorityChanged(job,oldPriority,newPriority);
        }
    }
    /**
     *  Moves the Job to its new priority in this JobManager. It should be invoked
     *  whenever the Job priority changes. If not, the Job may not
     *  be executed according to priority order.
     */
    protected void priorityChanged(Job job, int oldPriority, int newPriority)
    {
        if (oldPriority == newPriority)
            return;
        if (queue == null)
            queue = new TreeMap();
        Integer k = new Integer(oldPriority);
        synchronized(queueLock)
        {
            Object obj = queue.get(k);
            if (obj instanceof Job)
            {
                // This is an identity match. addJob re-files the job under job.getPriority(), not
                // newPriority, so the job must already report its new priority.
                if (obj == job)
                {
                    queue.remove(k);
                    addJob(job);
                }
            }
            else if (obj instanceof Vector)
            {
                if (((Vector)obj).remove(job))
                    addJob(job);
            }
        }
    }

    private Runnable executeQueue = new Runnable()
    {
        public void run()
        {
            boolean sleep = false;
            // The loop ends only when WindowManager.systemClosing is set. While inactive it polls
            // every 50 ms, and queued jobs stay queued.
            while (!WindowManager.systemClosing)
            {
                if (!active)
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception e)
                    {
                        Thread.yield();
                    }
                }
                else
                {
                    Object key = null;
                    Object obj = null;
                    sleep = false;
                    Job job=null;

                    synchronized(queueLock)
                    {
                        if (queue.size() == 0)
                        {
                            // iCtr flips between 0 and 1, so idlers start once when work appears
                            // and stop once when the queue drains. Stopping also zeroes jobCtr and
                            // jobTotal, so progress restarts for each busy spell.
                            if (iCtr == 1)
                                deactivateIdlers();
                            sleep = true;
                            job = null;
                        }
                        else
                        {
                            if (iCtr == 0)
                                activateIdlers();
                            //The highest value priority object is returned first
                            key = queue.lastKey();
                            obj = queue.get(key);

                            if (obj instanceof Job)
                            {
                                queue.remove(key);
                                job = (Job)obj;
                            }
                            else
                            if (obj instanceof Vector)
                            {
                                Vector v = (Vector)obj;
                                // The Vector can be empty here after cancelAll removed its
                                // members. In that case nothing runs this pass and the empty key
                                // is dropped.
                                if (v.size()>0)
                                    job = (Job)v.remove(0);
                                if (v.size()==0)
                                    queue.remove(key);
                            }
                            else
                                throw new RuntimeException("Unrecognized class: " + obj.getClass().getName());
                            // While AWT jobs are suspended, this job goes back to the front of its
                            // own priority slot and the thread sleeps 50 ms before trying the same
                            // job again. Lower priorities wait behind it all that time. If its
                            // slot was emptied and removed, the job is put back alone.
                            if (awtThreadSuspended && job instanceof Job.AWTJob)
                            {
                                // put the job back without dropping the others of the same priority
                                Object remaining = queue.get(key);
                                if (remaining instanceof Vector)
                                    ((Vector)remaining).add(0,job);
                                else
                                    queue.put(key,job);
                                job = null;
                                sleep = true;
                            }

                        }
                        runningJob = job;
                    }

                    if (sleep)
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (Exception e)
                        {
                            Thread.yield();
                        }

                    // The job runs outside queueLock, so other threads, and the job itself, can
                    // call addJob while it runs.
                    if (job != null)
                        executeJob(job);
                    runningJob = null;
                }
            }
        }
    };
    /** The job taken off the queue that has not finished yet, or null. */
    private volatile Job runningJob;
    private Vector idlerReferences;
    private int iCtr = 0;
    private void activateIdlers()
    {
        if (iCtr == 1) return;
        iCtr++;
        if (idlerReferences == null)
            return;
        for (int i=0;i<idlerReferences.size();i++)
        {
            Reference r = (Reference)idlerReferences.get(i);
            JIdler idler = (JIdler)r.get();
            if (idler != null)
                idler.start();
        }
    }
    private void deactivateIdlers()
    {
        jobCtr = 0;
        jobTotal = 0;
        if (iCtr == 0)
            return;
        iCtr--;
        if (idlerReferences == null)
            return;
        for (int i=0;i<idlerReferences.size();i++)
        {
            Reference r = (Reference)idlerReferences.get(i);
            JIdler idler = (JIdler)r.get();
            if (idler != null)
                idler.stop();
        }
    }
    /**
     *  Creates a JIdler that is started and stopped when this JobManager
     *  goes from being idle to being active. This is used pretty exclusively
     *  when you want to show the user that something is happening in the
     *  background.
     */
    public JIdler createIdler()
    {
        JIdler i = new JIdler();
        // An idler created while the manager is busy starts at once. It is held weakly, so it can
        // be collected once nothing else references it.
        if (iCtr > 0)
            i.start();
        if (idlerReferences == null)
            idlerReferences = new Vector();
        idlerReferences.add(new WeakReference(i));
        return i;
    }
    /**
     *  Creates a percentage label that is updated based on the number
     *  of executed Jobs within this JobManager.
     */
    public JLabel createPercentLabel()
    {
        ProgressLabel label = new ProgressLabel(this);
        return label;
    }
    static class ProgressLabel extends JLabel
    {
        Runnable runnable;
        final JobManager jobManager;
        public ProgressLabel(JobManager jobManager)
        {
            super(" ");
            this.jobManager = jobManager;
            runnable = new Runnable()
            {
                public void run()
                {
                    if (jobManager.isFinished())
                        setText("Finished...");
                    else
                        setText("Progress:" + Math.min(100,(int)(jobManager.getFraction()*100)) + "%");

                    // Reschedules itself, so the text refreshes every 250 ms. The percentage is
                    // capped at 100.
                    ActionManager.scheduleTimedRunnable(runnable,250);
                }
            };
            ActionManager.scheduleTimedRunnable(runnable,250);
        }
    }
    int jobTotal = 0;
    int jobCtr = 0;
    /**
     *  Returns the fraction of queued Jobs in this JobManager that have been executed.
     */
    public float getFraction()
    {
        // Returns 0 until more than one job has been counted. jobCtr counts jobs started, not
        // finished, so 3 started of 4 gives 0.75.
        if (jobTotal <= 1)
            return 0;
        else
            return (float)jobCtr/(float)jobTotal;
    }
    /**
     *  Creates a JPanel with a ProgressLabel on its left and an Idler on
     *  its right.
     */
    public JPanel createLabeledIdler()
    {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(3,3,3,3);
        p.add(createPercentLabel(),c);
        c.gridx++;
        p.add(createIdler(),c);
        return p;
    }
    private void guaranteeQueueRunning()
    {
        // A new thread is created if none exists or the previous one has died. It is a daemon, so
        // it does not keep the JVM alive.
        if (queueThread == null || !queueThread.isAlive())
        {
            queueThread = new Thread(executeQueue,threadName);
            queueThread.setDaemon(true);
            queueThread.start();
        }
    }
    private void executeJob(Job job)
    {
        try
        {
            System.currentTimeMillis();
            jobCtr++;
            job.run();
        }
        catch (Throwable t)
        {

            if (errors == null)
                errors = new Hashtable();
            // The job is recorded against its Throwable while the handlers run, so getJobForError
            // works from inside a handler. The entry is removed afterwards.
            errors.put(t,job);
            boolean b = false;
            if (errorHandlers != null)
            {
                // Handlers are tried newest first. The first one returning true stops the rest. If
                // none does, the Throwable goes to ErrorManager.println. Errors are caught too, so
                // the queue thread keeps running.
                for (int k=errorHandlers.size()-1;k>=0;k--)
                {
                    if (!b)
                    {
                        ErrorHandler h = (ErrorHandler)errorHandlers.get(k);
                        b = h.handleThrowable(t);
                    }
                }
            }
            if (!b)
                ErrorManager.println(t);
            errors.remove(t);
        }
    }
    private Vector errorHandlers;
    /**
     *  Adds an ErrorHandler to this JobManager. If no ErrorHandler
     *  handles the failure of a Job, it is passed to ErrorManager.println.
     */
    public void addErrorHandler(ErrorHandler e)
    {
        if (errorHandlers == null)
            errorHandlers = new Vector();
        errorHandlers.add(e);
    }
    /**
     *  Removes an ErrorHandler from this JobManager.
     */
    public void removeErrorhandler(ErrorHandler e)
    {
        if (errorHandlers == null)
            return;
        errorHandlers.remove(e);
    }
    private Hashtable errors;
    /**
     *  Returns the job associated with the error that occured if the Throwable
     *  is still active, otherwise returns null.
     */
    public Job getJobForError(Throwable t)
    {
        if (errors == null)
            return null;
        return (Job)errors.get(t);
    }

    /**
     *  Removes all Jobs from this JobManager queue that implement the Cancellable
     *  interface and calls their cancel method. If removeNonCancellables is set
     *  to true, Jobs that do not implement cancellable (according to their actual runtime
     *  type, not their reference class) will be also be removed from the queue.
     */
    public void cancelAll(boolean removeNonCancellables)
    {
        synchronized(queueLock)
        {
            if (queue == null)
                return;
            for (Iterator i = queue.keySet().iterator(); i.hasNext();)
            {
                Object key = i.next();
                Object value = queue.get(key);
                if (value instanceof Cancellable)
                {
                    ((Cancellable)value).cancel();
                    // Removing through the keySet iterator removes the whole entry from the
                    // TreeMap. cancel is called before removal.
                    i.remove();
                }
                else
                if (value instanceof Job)
                {
                    if (removeNonCancellables)
                        i.remove();
                }
                else
                if (value instanceof Vector)
                {
                    Vector vector = (Vector)value;
                    for (int j=0;j<vector.size();j++)
                    {
                        value = vector.get(j);
                        if (value instanceof Cancellable)
                        {
                            ((Cancellable)value).cancel();
                            // The index is decremented because remove shifts later elements down
                            // by one.
                            vector.remove(j);
                            j--;
                        }
                        else
                        if (value instanceof Job && removeNonCancellables)
                        {
                            vector.remove(j);
                            j--;
                        }
                    }
                }
            }
        }
    }
    /**
     *  Allows a Runnable to conform to the Job interface.
     */
    public static class JobWrapper implements Job
    {
        Runnable r;
        public JobWrapper(Runnable r)
        {
            this.r = r;
        }
        public int getPriority()
        {
            return 50;
        }
        public void run()
        {
            r.run();
        }
    }
    /**
     *  Allows a Runnable that implements Cancellable to be wrapped
     *  in a Job interface. The wrapped Runnable must implement Cancellable.
     */
    public static class CancellableJobWrapper extends JobWrapper implements Cancellable
    {
        public CancellableJobWrapper(Runnable r)
        {
            super(r);
            // The check follows super(r) because the superclass constructor call must come first.
            // A non-Cancellable argument throws IllegalArgumentException.
            if (!(r instanceof Cancellable))
            {
                System.err.println(r.getClass().getName());
                throw new IllegalArgumentException("This should be a Cancellable");
            }
        }
        public void cancel()
        {
            ((Cancellable)r).cancel();
        }
        public boolean isCancelled()
        {
            return ((Cancellable)r).isCancelled();
        }
    }
    /**
     *  An AWTJob wrapper for a Runnable.
     */
    public static class AWTJobWrapper extends JobWrapper implements Job.AWTJob
    {
        public AWTJobWrapper(Runnable r)
        {
            super(r);
        }
    }
    /**
     *  An AWTJob Wrapper that implements Cancellable
     */
    public static class AWTCancellableJobWrapper extends CancellableJobWrapper implements Job.AWTJob
    {
        public AWTCancellableJobWrapper(Runnable r)
        {
            super(r);
        }
    }
}
