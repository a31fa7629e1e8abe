/*
 * Starts the Frames application and opens its first windows. main initializes the session and
 * preferences, exits if JVMConsolidator hands the launch to a JVM that is already running, then
 * shows a splash screen and initializes each subsystem in turn, updating the splash text as it
 * goes. Windows can be opened in two ways: the File[] constructor records the first one in
 * openedWindow and counts windows still being built in makingWindow, or main builds a Frames from
 * the command line arguments when no window exists yet. After that, main closes the splash, waits
 * for the registration check and runs the remaining start-up checks against openedWindow.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Patterns;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.StartupDialogManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The program class that manages a set of files open in the Frames application.
 * It can be run with the names of files to open them; otherwise, it opens a
 * window with default contents.
 *
 * @see FRWindow
 */
public class Frames extends Application 
{
   /**
    * Name and version passed to SessionManager.initialize in main; the name also titles the
    * missing-files dialog.
    */
   private static final String APPLICATION_NAME = "Frames";
   private static final float APPLICATION_VERSION = 3.0f;

   static {setApplication("Frames", 3.0f);}

   //{{{ constants
   //##################################################################
   public static String CUSTOM_FRAME_SIZE = "CUSTOM_FRAME_SIZE";
   public static String LARGEST_IMAGE_SIZE = "LARGEST_IMAGE_SIZE";
   public static String FIRST_IMAGE_SIZE = "FIRST_IMAGE_SIZE";
   //}}}

   //{{{ variables       
   //##################################################################
   FRWindow window;


   public static final String TRANSITION_PROPERTY = "transition";

   /**
    * Volatile because the event thread sets it while the thread in checkRegistration polls it;
    * without volatile, the polling loop might never see the change.
    */
   private static volatile boolean checkedRegistration = false;
   
   /**
    * First window opened, either by the File[] constructor or taken from the Frames(args) instance
    * in main; the registration, missing-files and QuickTime checks are all attached to it.
    */
   private static FRWindow openedWindow = null;
   
   /**
    * How many windows are in process of being created?
    */
   private static int makingWindow = 0;
   
   /**
    * Static so that the runnable main posts to the event thread can dispose it.
    */
   static SplashScreen splash;

   /**
    * Holds the result of the 1024x768 screen-size check made in main.
    */
   public static boolean screenSizeWrong = false;
//}}}

   //{{{ checkRegistration() method
   //##################################################################
  /**
    * Shows the registration dialog on the event thread if the product isn't registered,
    * and blocks until that check has run.
    */
   public static void checkRegistration(final JFrame frame)
   {
      // The flag is set whether or not the dialog was shown, so the caller stops waiting either
      // way.
      Runnable r = new Runnable()
      {
         public void run()
         {
            if(!FRRegistrar.global.isRegistered(frame))
               FRRegistrar.global.showDialog(frame);
            checkedRegistration = true;
         }
      };
      // Must not be called on the event thread: the loop below would hold that thread, and the
      // posted runnable could never run to set the flag.
      SwingUtilities.invokeLater(r);
      // Polls every 50 ms. The flag is never reset, so once it is true, later calls post the check
      // but return without waiting for it.
      while(!checkedRegistration)
      {
         try{Thread.sleep(50);}
         catch(Exception e) {Thread.yield();}
      }
   }
   
   public static boolean checkedRegistration() {return checkedRegistration;}
   
   protected static Dimension getPlaybackImageSize()
   {
      Toolkit t = Toolkit.getDefaultToolkit();
      Dimension d = t.getScreenSize();
      
      // Reserves fixed margins around the playback area, then removes the OS screen insets and 20
      // more pixels on each axis.
      d.width -= 550;
      d.height -= 300;

      Insets i = OSTricks.getScreenInsets();
      d.width -= i.left + i.right;
      d.height -= i.top + i.bottom;
      d.width -= 20;
      d.height -= 20;
      
      // Takes the largest 4:3 box that fits. For example, a 1920x1080 screen with no insets leaves
      // 1350x760, so widthRatio is 337.5 and heightRatio is about 253.3; the smaller one wins,
      // which gives 1013x760 after rounding.
      float widthRatio = d.width / 4f;
      float heightRatio = d.height / 3f;
      float ratio = widthRatio;
      if(heightRatio < widthRatio)
         ratio = heightRatio;
      d = new Dimension((int) (ratio * 4 + 0.5f), (int) (ratio * 3 + 0.5f));
      return d;
   }
//}}}

   //{{{ Frames() constructor
   //##################################################################
   /** Starts the app with the given command line arguments. */
   public Frames(String[] args)
   {
      // Index of the first file argument; "-debug" is recognized only in the first position.
      int s = 0;
      if(args.length > 0 && args[0]!=null && args[0].equals("-debug"))
      {
         Debugger.setDebugging(true);
         ++s;
      }
      //the next ones must be files
      int windows = 0;
      for(int i = s; i< args.length; ++i)
      {
         File f = new File(args[i]);
         // Paths that don't exist are skipped without any message.
         if(f.exists())
         {
            FRWindow w = new FRWindow();
            w.show();
            w.load(f, false);
            // Keeps the first window that loaded a file; main reads it as openedWindow.
            if(window == null) window = w;
            ++windows;
         }
      }
      //{{{ if no windows opened, open one with default contents
      if(windows == 0)
      {
         // With no valid file arguments, a single empty window is opened instead.
         FRWindow w = new FRWindow();
         window = w;
         w.show();
      }
      //}}}
   }
   //}}}
   
   //{{{ Frames(File[]) constructor
   public Frames(File[] files)
   {
      for(int i = 0; i < files.length; ++i)
      {
         // main waits while this count is above zero; the finally block lowers it even when show
         // or load throws, so main doesn't wait forever.
         ++makingWindow;
         // openedWindow is set before the file loads, so main sees a window as soon as the count
         // returns to zero.
         try   {FRWindow w = new FRWindow(); if(openedWindow == null) openedWindow = w; w.show(); w.load(files[i], false);}
         finally   {--makingWindow;}
      }
   }
   //}}}

   //{{{ main() method
   //##################################################################
   /**
    * Runs the app.
    */
   public static void main(final String[] args)
   {
      // Session and preferences are set up before the JVM check, so they are in place even when
      // this launch is handed off.
      SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION, true);
      PreferenceManager.initialize("Frames Prefs.pref", "sysclock.cfg");

      //{{{ escape this JVM if need be
      if(!JVMConsolidator.initialize(com.t4l.frames.Frames.class, args))
      {
         // JVMConsolidator.initialize returned false, so another JVM takes the arguments and this
         // one stops before any UI is built.
         System.out.println("Deferred to an existing JVM.  Shutting down...");
         System.exit(0);
         return;
      }
      //}}}

      // get the splash items loading ASAP
      Image splashImage = Utilities.loadImage(Frames.class.getResource("resources/" + Strings.getDefaultStrings().get("APPLICATION_SPLASH_IMAGE")));
      // The splash is created first so that its text can report each initialization step that
      // follows.
      splash = SplashScreen.createAndShowSplashScreen(Utilities.makeBufferedImage(splashImage));

      // Computed before any window is built, so playback uses a size fitted to this screen.
      VisualTreeAnimation.playbackImageSize = getPlaybackImageSize();

      //{{{  look sensible
      SplashScreen.setDisplayText(Strings.getDefaultStrings().get("APPLICATION_SPLASHMESSAGE_LOOKANDFEEL"));
      setLookAndFeel();                                                           
      //}}}
      
      //{{{  the frame icon
      if(!OSTricks.usingMac)
      {
         //set the icon
         Image appIcon = Tech4Learning.getImage("frames/resources/appicon.jpg");
         Tech4Learning.frameIconImage = appIcon;
      }
      //}}}
      
      //{{{  checkin minimum video requirements
      checkMinimumRequirements(1.4f, 3, 9, "Frames");
      checkMinimumRequirements(new int[]{256, 800}, new int[]{256, 700}, "Frames", false);
      // Only this check's result is kept, for other code to read through screenSizeWrong.
      screenSizeWrong = checkMinimumRequirements(null, new Dimension(1024, 768), "Frames", false, true, true);
      //}}}

      //{{{  top-level defaults
      com.t4l.visual.VisualGroup.HIDE_CHILDREN_OF_GROUPS = true;
      // These static defaults are set before any window or document exists, so all of them see the
      // values.
      com.t4l.visual.VisualMember.ALWAYS_ACCEPT_CHILDREN = false;
      com.t4l.visual.VisualCanvas.ALWAYS_INCLUDE_PREVIEW = false;
      //}}}

      //{{{ checkin image stuff
      SplashScreen.setDisplayText(Strings.getDefaultStrings().get("APPLICATION_SPLASHMESSAGE_IMAGE"));
      ImageUtilities.initialize(true);
      FileManager.initialize("Frames tmp.log");
      VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;
      // Registers FRRegistrar.global as the document opener for this application class.
      OpenDocumentManager.addDocumentOpener(FRRegistrar.global, com.t4l.frames.Frames.class);
      //}}}

      //{{{ checkin I/O stuff
      SplashScreen.setDisplayText(Strings.getDefaultStrings().get("APPLICATION_SPLASHMESSAGE_IO"));
      MovieUtilities.initialize();
      MiscIO.initialize();
      //}}}

      //{{{ checkin audio stuff      
      SplashScreen.setDisplayText(Strings.getDefaultStrings().get("APPLICATION_SPLASHMESSAGE_AUDIO"));
      AudioUtilities.initialize();
      //}}}

      //{{{ checkin text-to-speech stuff      
      SplashScreen.setDisplayText(Strings.getDefaultStrings().get("APPLICATION_SPLASHMESSAGE_TTS"));
      Patterns.initialize();
      //}}}

      //{{{ checkin mem monitor
      MemoryMonitor.initialize();
      //}}}

      //{{{ checkin IPhoto parsing
      if(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_IPHOTO, true) && IPhotoUtilities.isIPhotoAvailable())
      {
         // iPhoto data is read only when the preference, which defaults to true, allows it and
         // iPhoto is available; the iTunes block below follows the same rule.
         SplashScreen.setDisplayText(Strings.getDefaultStrings().get("APPLICATION_SPLASHMESSAGE_IPHOTO"));
         IPhotoUtilities.initialize();
      }
      //}}}

      //{{{ checkin ITunes parsing
      if(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_ITUNES, true) && ITunesUtilities.isITunesAvailable())
      {
         SplashScreen.setDisplayText(Strings.getDefaultStrings().get("APPLICATION_SPLASHMESSAGE_ITUNES"));
         ITunesUtilities.initialize();
      }
      //}}}
      
      //{{{ checkin SpellCheck init
      SplashScreen.setDisplayText(Strings.getDefaultStrings().get("APPLICATION_SPLASHMESSAGE_SPELLCHECK"));
      SpellCheck.initialize();
      //}}}

      //{{{ finally, checkin the main java app
      SplashScreen.setDisplayText("");
      SplashScreen.setDisplayText(Strings.getDefaultStrings().get("APPLICATION_SPLASHMESSAGE_MAIN"));
      
      // Waits for windows still being built by the File[] constructor, so that openedWindow is
      // final before the check below.
      while(makingWindow > 0)
      {
         try{Thread.sleep(50);}
         catch(Exception e) {Thread.yield();}
      }

      // Command line files are opened here only when no window exists yet; if the File[] path
      // already opened one, the args are not processed.
      if(openedWindow == null)
      {
         Frames fr = new Frames(args);
         openedWindow = fr.window;
      }

      SplashScreen.setDisplayText("");
      SplashScreen.setDisplayText(Strings.getDefaultStrings().get("APPLICATION_SPLASHMESSAGE_FINSIHED"));
      //}}}
      
      //{{{ dispose stuff
      SwingUtilities.invokeLater(new Runnable(){
         public void run()
         {
            // Runs on the event thread. It is posted before checkRegistration posts its own
            // runnable, so the splash is disposed before the registration dialog can appear.
            splash.dispose();
         }
      });
      
      // Blocks this thread until the registration check has run on the event thread.
      checkRegistration(openedWindow);
      // The start-up dialogs queued so far, and the ones below, are shown from now on.
      StartupDialogManager.setActive();
      
      //check for missing files
      MiscFileDialog.showMissingFilesDialog(openedWindow, APPLICATION_NAME, new String[]{"Photos", "Clip Art"});

      //check for quicktime
      String msg = Strings.getDefaultStrings().get("NO_QUICKTIME");
      // The QuickTime check is the last start-up step.
      checkQTJava(openedWindow, msg);
      
      //}}}
      
   }
//}}}
}

//Frames.java
