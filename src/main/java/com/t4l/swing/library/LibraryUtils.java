/*
 * Holds one-time startup for the library's remote sources and local activities folder, plus the
 * contextual-menu mouse test. initialize hands the frame to the two source classes and prepares
 * the folder. getMyActivities creates the configured folder when it is missing and copies a
 * bundled icon into it. It returns null when no path is configured or the directory still does not
 * exist afterward.
 */
package com.t4l.swing.library;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;

import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;

/**
 * Utilities shared by the library classes.
 */
public class LibraryUtils {

  /**
   * Guards against initializing more than once.
   */
  private static boolean inited = false; 
  public static void initialize(ApplicationFrame frame,
	                            String regcode)
  {
	  // Later calls return at once, even with a different frame or regcode.
	  if (inited) return;
	  inited = true;
    MediaServer.initialize(frame, regcode);
  
    Pics4Learning.initialize(frame);
    // The result is ignored; the call is made for its side effect of creating the folder and icon.
    getMyActivities();
  }
  public static File getMyActivities()
  {
	  if (SystemConfiguration.myactivities != null)
	  {
	    File ma = new BetterFile(SystemConfiguration.myactivities);  
	    boolean exists = MiscIO.isDirectory(ma, true);
	    if (!exists)
	    {
	      ma.mkdir();
	      exists = MiscIO.isDirectory(ma, true);
	    }
	    if (!exists) return null;
	    File icon = new BetterFile(ma, "index_icon.png");
	    // The icon is copied only when absent, so an existing one is kept. A copy failure is
	    // logged and the folder is still returned.
	    if (!icon.exists())
	      try
	      { 
	        URL resource = LibraryUtils.class.getResource("resources/my_activities_icon.png");            
	        MiscIO.downloadURL(resource, icon,null);
	      }
	    catch (Exception e)
	    {
	      ErrorManager.println(e);
	    }
	    return ma;
	  }
	  return null;
  }
  
  /**
   * On the Mac a popup is triggered on mouse press, either by the
   * platform trigger or by control-click.
   * 
   * @param e the mouse event
   * @return if this is a popup trigger
   */
	public static boolean isPopupTrigger(MouseEvent e)
	{
	   // On the Mac, only MOUSE_PRESSED counts, through the platform trigger or control-click. A
	   // trigger on release returns false, and every Mac case also ends false at the shared
	   // return. Elsewhere, the platform trigger counts on any event, so a Windows right-button
	   // release reports true.
	   if (OSTricks.usingMac)
	   {
	     if (e.isPopupTrigger())
	     {
	       if (e.getID() == MouseEvent.MOUSE_PRESSED)
	         return true;
	       return false;
	     }
	     else if (e.isControlDown() &&
	         e.getID() == MouseEvent.MOUSE_PRESSED)
	     {
	         return true;
	     }
	   }
	   else if (e.isPopupTrigger())
	   {
		 return true;
	   }
	   
	   if (!OSTricks.usingMac)
	   {
	     // Alt is rejected first because in AWT BUTTON2_MASK has the same value as ALT_MASK, so an
	     // Alt-held left click would otherwise pass the mask test.
	     if (e.isAltDown())
       {
         return false;
       }
       else if ((e.getModifiers() & (MouseEvent.BUTTON2_MASK | MouseEvent.BUTTON3_MASK)) > 0)
       {
         return true;         
       }	     
	   }
	   return false;
	}
}
