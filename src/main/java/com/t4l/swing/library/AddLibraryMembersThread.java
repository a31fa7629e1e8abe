/*
 * Builds visual members from one object on a background thread and adds them to the panel's frame
 * at the given point. The object can already be a VisualMember, or it can be a File or an
 * ExtendedURL that VisualMember converts. A URL download shows a feedback monitor that the user
 * can cancel. When a name is supplied, each member is renamed and tagged as a library member. Any
 * exception, including a cancel, is printed and closes the monitor, and members are added only if
 * every earlier step succeeded.
 */
package com.t4l.swing.library;

import com.t4l.UserCancelledException;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualMember;

import java.awt.geom.Point2D;
import java.io.File;
import java.net.URL;

final class AddLibraryMembersThread extends Thread {
    private final Object obj; 
    private final  String name; 
    private final  Point2D point;
    final LibraryPanel panel;
    /**
     * The name may be null, in which case members keep the names they were created with.
     */
    AddLibraryMembersThread(LibraryPanel panel, Object obj,  String name, Point2D point)
    {
           
           this.panel = panel;
           this.obj = obj;
           this.name = name;
           this.point = point;
    }
    public void run() 
    {
       FeedbackMonitor pm = null;
       try  
        {
            VisualMember [] m = null;
            if (obj instanceof VisualMember)
            {
                m = new VisualMember [] { (VisualMember)obj };
            }
            else if (obj instanceof File)
            {
                File f = (File)obj;
                m = VisualMember.createVisualMember(f, null, panel.frame);
            }
            else if (obj instanceof ExtendedURL)
            {
                URL url = ((ExtendedURL) obj).getURL();                
                // This local shadows the name field and only labels the monitor, so the check at
                // the null test further down still reads the field. For example, a URL path
                // "/media/clip.mov" gives "clip.mov".
                String name = url.getFile();
                if (name.indexOf("/") != -1)
                {
                  name = name.substring(name.lastIndexOf("/")+1,name.length());
                }
                pm = panel.frame.showFeedbackMonitor(name,"Downloading File");                
                pm.setProgress(0);
                m = VisualMember.createVisualMember(url, pm, panel.frame);
                
                // Cancellation is checked only after createVisualMember returns. Throwing sends
                // control to the catch, which closes the monitor and skips adding anything.
                if (pm.isCancelled())
                {
                 throw new UserCancelledException();
                }
                pm.setProgress(0);
                pm.finish();                
            }
         
            // m stays null when obj is none of the three handled types, so nothing is added.
            if ( (m != null) && (m.length > 0))
            {                                                  
                if (name != null)
                {
                  for (int i = 0; i < m.length; i++)
                  {
                    // Each member is unlocked around the rename and tag, then relocked only if it
                    // was locked before.
                    boolean l = m[i].isLocked();
                    m[i].setLocked(false);
                    m[i].setName(name);
                    m[i].setValue("library member","true",true);
                    if (l) m[i].setLocked(true);
                  }
                }               
                panel.frame.add(m, point, 0);               
            }
                   
        }
        catch (Exception e)
        {
          // pm is non-null only when the URL branch got as far as opening the monitor.
          if (pm != null) pm.finish();
          e.printStackTrace();
        }  
    }}
