/*
 * Renders a canvas thumbnail as a background job while tracking pending jobs per frame. Each job
 * registers itself in two client properties of the frame's root pane, a pending counter and a
 * Vector of jobs, under one static lock. The constructor increments the counter and adds the job,
 * run renders the thumbnail on the event thread if the canvas has none, and its finally block
 * decrements the counter, drops the job and notifies change listeners. guaranteeJobFor and getJob
 * look up a pending job by canvas identity; isFinished and getJobs read the frame's state.
 */
package com.t4l.visual.job;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.job.MutableJob;
import com.t4l.job.RenderJob;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RenderThumbnailJob extends MutableJob implements RenderJob {
  
  /**
   * Root-pane client property keys for the pending count and the pending job list.
   */
  private static final String PENDING_THUMBNAIL_JOBS = "pend_thumb_jb";
  private static final String PENDING_THUMBNAIL_JOBS_LIST = "pend_thumb_jb_l";
  
  VisualCanvas vc;
  JFrame frame;
  static int idCtr = 1;
  int id = idCtr++;
  Vector listeners = null;
  Dimension size;
  ImageFactory factory;
  
  /**
   * One lock for all frames guards both client properties.
   */
  private static Object lock = new Object();
  
  /**
   * frame must be non-null; size may be null, and then this.size stays null and is passed on as
   * null.
   */
  public RenderThumbnailJob(JFrame frame,VisualCanvas vc,Dimension size,ChangeListener changeListener,ImageFactory imageFactory) {
    this.vc = vc;
    this.factory = imageFactory;
    if (size!=null)
      this.size = (Dimension)size.clone();
    this.frame = frame;
    if (changeListener!=null)
      addChangeListener(changeListener);
    
    // posting job so that it can be looked up
    synchronized (lock) { 		      
		// Until run's finally block executes for each job built here, the count stays above zero,
		// so isFinished reports false.
		Number count = (Number)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
		int k = 0;
		
		if (count!=null)
		k = count.intValue();		
		k++;
		frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS,new Integer(k));
		
		Vector pendingJobs = (Vector)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
		if (pendingJobs==null) {
		  pendingJobs = new Vector();
		  frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS_LIST,pendingJobs);
		}
		pendingJobs.add(this);
    }    
  }

  /**
   * Adding the same listener twice keeps a single entry.
   */
  public void addChangeListener(ChangeListener l) {
    if (listeners==null)
      listeners = new Vector();
    if (!listeners.contains(l))
      listeners.add(l);
  }      
  
  public VisualCanvas getCanvas() {return vc;}
  
  /**
   * An existing pending job for the same canvas is returned as is, without the new priority, size,
   * listener or factory; only a new job is queued on the background manager.
   */
  public static RenderThumbnailJob guaranteeJobFor(JFrame frame,VisualCanvas vc,int priority,Dimension thumbnailSize,ChangeListener changeListener,ImageFactory imageFactory) {  
    synchronized (lock) {    
      Vector pendingJobs = (Vector)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
      if (pendingJobs!=null)
        for (int i=0;i<pendingJobs.size();i++) {
          RenderThumbnailJob j = (RenderThumbnailJob)pendingJobs.get(i);
          if (j.getCanvas()==vc) 
            return j;
        }        
      RenderThumbnailJob job = new RenderThumbnailJob(frame,vc,thumbnailSize,changeListener,imageFactory);
      job.setPriority(priority);
      JobManager.background.addJob(job);
      return job;
    }    
  }
  
  public static RenderThumbnailJob getJob(JFrame frame,VisualCanvas vc) {
    synchronized (lock) {
      Vector pendingJobs = (Vector)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
      if (pendingJobs==null)
        return null;
    
      for (int i=0;i<pendingJobs.size();i++) {
        RenderThumbnailJob j = (RenderThumbnailJob)pendingJobs.get(i);
        if (j.getCanvas()==vc) 
          return j;
      }
      
      return null;
    }
  }
	  
  /**
   * A missing count and a count of zero both mean no pending jobs.
   */
  public static boolean isFinished(JFrame frame) {
    synchronized (lock) {    
      Number count = (Number)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
      if (count==null)
        return true;
      else if (count.intValue()==0)
        return true;
      else
        return false;
    }
  }
  
  public static RenderThumbnailJob[] getJobs(JFrame frame) {
  	  synchronized (lock) {    
  	    Vector pendingJobs = (Vector)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
  	    if (pendingJobs==null)
  	      return new RenderThumbnailJob[0];
  	    else
  		  return (RenderThumbnailJob[])pendingJobs.toArray(new RenderThumbnailJob[pendingJobs.size()]);
  	  }
  }
	  
  public void run() {
	  try {
      
	      try {
          
              if (!vc.hasThumbnail()) {
            
                  // The rendered thumbnail is checked back into the factory that produced it, or
                  // into ImageUtilities when no factory was given.
                  Runnable task = new Runnable() { public void run() {
            
                      // rendering the thumbnail may change the cached state, so restore it afterwards
                      boolean isCached = vc.isCached();
                      
                      if (factory==null) {
                          ImageUtilities.checkinImage(
                              vc.getThumbnail(
                                  null,
                                  size,
                                  false,
                                  null));
                      } else {
                          factory.checkinImage(
                              vc.getThumbnail(
                                  null,
                                  size,
                                  false,
                                  factory));                        
                      }
                      
                      if (isCached)
                          vc.cache();
                      
                  }};
                  
                  // invokeAndWait blocks this job's thread until rendering ends, so the finally
                  // block only counts the job done after the thumbnail exists.
                  if (SwingUtilities.isEventDispatchThread())
                      task.run();
                  else
                    SwingUtilities.invokeAndWait(task);
              }
			} catch (Exception e) {ErrorManager.println(e);}
	  } finally {
        // Runs even if rendering threw, so the count and list always shrink for this job.
        int k = 0;
        
		// decrementing and checking that nothing left
		synchronized (lock) {		    
		  Number count = (Number)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
		  if (count!=null)
		    k = count.intValue();
		  k--;
		  frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS,new Integer(k));
		  
		  Vector pendingJobs = (Vector)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
		  if (pendingJobs!=null) {
            pendingJobs.remove(this);
            // An empty list is removed from the root pane, so getJobs then returns an empty array.
            if (pendingJobs.size()==0)
          	  frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS_LIST,null);
		  }
		}
	
		// Listeners run outside the lock; each one's exception is caught so the rest are still
		// notified.
		if (listeners!=null)
		  for (int i=0;i<listeners.size();i++) {
		    ChangeListener changeListener = (ChangeListener)listeners.get(i);
		    try {
		        changeListener.stateChanged(new ChangeEvent(this));
		    } catch (Exception e){e.printStackTrace();}
		  }
        }
    }  
}
