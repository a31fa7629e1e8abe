/*
 * Starts the application. `main` shows a splash screen, sets the look and feel, checks system
 * requirements and initializes the toolkits, then constructs the first `WebBlender`. That first
 * instance becomes `runtimeInstance`, builds the frame on the event thread and opens the
 * command-line paths. Later constructions reuse `runtimeInstance` and only queue file opening or
 * window raising. The queued Runnables (`showWindow`, `showRunnable` and `OpenFileRunnable`)
 * re-post themselves to the event queue until `finishedConstruction` is true. A background thread
 * runs `checkRegistration`, waits for the frame and then shows the missing-files dialog.
 */
package com.t4l.wb;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.StartupDialogManager;
import com.t4l.swing.library.ITunesLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.util.jni.LinuxJNI;
import com.t4l.visual.VisualMember;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class WebBlender extends Application {
	private static final String APPLICATION_NAME = "WebBlender";
	private static final float APPLICATION_VERSION = 2.2f;
	public static final float version = APPLICATION_VERSION;

	static {
		// Static initializers run in textual order when the class loads, so the application name
		// and preferences are set before `versionString` is computed and before `main` runs.
		Application.setApplication (APPLICATION_NAME, APPLICATION_VERSION);
		PreferenceManager.initialize (APPLICATION_NAME + " Prefs.pref", "sysclock.cfg");
	}

	public static final String versionString = getVersionString ();

	/**
	 * Rounds the version to two decimals and appends ".0" when the rounded text has no dot, so a
	 * whole version such as 2 becomes "2.0".
	 */
	private static String getVersionString () {
		String text = MeasuredDimension2D.roundString ((double) APPLICATION_VERSION, 2);
		if (text.indexOf (".") == -1)
			text = text + ".0";
		return text;
	}

	/**
	 * Instance initializers run before the constructor body, so this message is ready for the
	 * frame-limit check there.
	 */
	protected String OVERFLOW = Strings.getDefaultStrings().get ("WebBlender.overflow");
	public static SuffixFileFilter SUPPORTED_AUDIO_FILES = new SuffixFileFilter (new String[] {"wav", "mp3", "mid"});

	public static final String LINK_LOCK_KEY = "share.linkable";
	public static final String PAGE_DEFAULT_WIDTH = "webblender.page.width";
	public static final String PAGE_DEFAULT_HEIGHT = "webblender.page.height";
	public static final String THEME_KEY = "theme";

	/**
	 * Assigned on the event thread by `makeFrame`, only for the first instance; later instances
	 * leave it null and work through `runtimeInstance.frame`.
	 */
	WebBlenderFrame frame;

	public WebBlender (File[] file) {
		this (createStringArray (file));
	}

	/**
	 * The result has the same length as the input, and null files stay null entries, which the
	 * String[] constructor skips.
	 */
	private static String[] createStringArray (File[] file) {
		String[] s = new String[file.length];
		for (int i = 0; i < file.length; i ++) {
			if (file[i] != null)
				s[i] = file[i].getAbsolutePath ();
		}
		return s;
	}

	public WebBlender (String[] s) {
		this (s, true);
	}

	/**
	 * Set at the end of each constructor path that passes the frame limit; the Runnables and the
	 * registration thread poll it on `runtimeInstance`.
	 */
	private boolean finishedConstruction = false;

	class OpenFileRunnable implements Runnable {
		File[] file;
		public OpenFileRunnable (File[] file) {
			this.file = file;
		}

		public void run () {
			// Re-posting instead of sleeping keeps the event thread free, since the first
			// constructor itself waits for work done on that thread.
			if (!runtimeInstance.finishedConstruction) {
				SwingUtilities.invokeLater (this);
				return;
			}

			ApplicationFrame frame = getValidFrame ();
			frame.toFront ();
			frame.setState (Frame.NORMAL);
			for (int i = 0; i < file.length; i ++)
				frame.open (file[i]);
		}

		/**
		 * Prefers the foremost window if it is an `ApplicationFrame`, else the runtime frame; if
		 * that one is hidden, uses the first visible frame, and if none is visible, returns the
		 * hidden frame anyway.
		 */
		private ApplicationFrame getValidFrame () {
			ApplicationFrame frame = WebBlender.runtimeInstance.frame;
			if (WindowManager.getForemost () instanceof ApplicationFrame)
				frame = (ApplicationFrame) WindowManager.getForemost ();
			if (!frame.isVisible ()) {
				Frame[] frames = WindowManager.getVisibleFrames ();
				if (frames.length > 0)
					frame = (ApplicationFrame) frames[0];
			}
			return frame;
		}
	}

	/**
	 * Raises and restores the main frame when a later instance is constructed with no paths.
	 */
	Runnable showRunnable = new Runnable () {
		public void run () {
			if (!runtimeInstance.finishedConstruction) {
				SwingUtilities.invokeLater (this);
				return;
			}
			runtimeInstance.frame.toFront ();
			runtimeInstance.frame.setState (Frame.NORMAL);
		}
	};

	public WebBlender (String[] s, boolean showImmediately) {
		int startCtr = 0;

		if (s.length > 0 && s[0] != null && s[0].equals ("-debug")) {
			Debugger.setDebugging (true);
			startCtr ++;
		}

		// With five or more frames open, only the error is shown; this instance neither becomes
		// `runtimeInstance` nor sets `finishedConstruction`.
		if (WebBlenderFrame.count () >= 5) {
			MessageDialog.showErrorDialog (WindowManager.getForemost (), OVERFLOW);
			return;
		}

		// A readable launch file list replaces every argument, so only that list file is passed on
		// to be opened.
		if (OSTricks.usingMac) {	// use the OS X launch file list if it is present
			File f = new File (ApplicationFrame.OSX_LAUNCH_FILELIST);
			if (f.exists () && f.canRead ())
				s = new String[] {ApplicationFrame.OSX_LAUNCH_FILELIST};
		}

		// Drops repeated paths and keeps the first-seen order, e.g. {"a","b","a"} becomes
		// {"a","b"}; `Vector.contains` uses equals, so repeated nulls collapse to one.
		Vector list = new Vector ();
		for (int i = 0; i < s.length; i ++) {
			String st = s[i]; 
			if (!list.contains (st)) list.add (st);
		}
		s = (String[]) list.toArray (new String[list.size ()]);

		for (int i = 0; i < s.length; i ++)
			System.out.println ("s[" +i+"] = "+s[i]);

		// Only the first construction takes this branch; `runtimeInstance` is never reset here.
		if (runtimeInstance == null) {
			runtimeInstance = this;

			// The frame must be built on the event thread, so this thread polls `frameMade` every
			// 25 ms. The finally in `makeFrame` ends the wait even when the frame constructor
			// throws.
			SwingUtilities.invokeLater (makeFrame);

			while (!frameMade) {
				try {Thread.sleep (25);} catch (Exception e) {Thread.yield ();}
			}

			try {
				// Paths that do not exist are skipped quietly; an exception from one open stops
				// the remaining files and goes to `ErrorManager`.
				if (s != null && s.length >= 1) {
					for (int i = 0; i < s.length; i ++) {
						if (s[i] == null)
							continue;

						File file = new File (s[i]);
						if (file.exists ()) {
							frame.open (file);
						}
					}
				}
			} catch (Exception e) {
				ErrorManager.println (e);
			}

			if (showImmediately) {
				// Off the event thread, the show is queued and polled every 100 ms. After one
				// second a warning is logged once, and the elapsed time is logged when the window
				// finally appears. On the event thread the frame is shown directly, because
				// waiting would block the thread that must show it.
				if (!SwingUtilities.isEventDispatchThread ()) {
					SwingUtilities.invokeLater (new Runnable () {
						public void run () {frame.show ();}
					});
					long t = System.currentTimeMillis ();
					boolean scary = false;
					while (true) {
						if (frame.isVisible ()) {
							if (scary)
								System.err.println ("AWT thread recovered: "+(System.currentTimeMillis ()-t)+" ms");
							finishedConstruction = true;
							break;
						} else try {
							Thread.sleep (100);
							if (!scary) {
								if (System.currentTimeMillis () - t > 1000) {
									scary = true;
									System.err.println ("It took over a second to show the window...");
								}
							}
						} catch (Exception e) {Thread.yield ();}
					}
				} else frame.show ();
			}
			// Also reached when `showImmediately` is false; the frame then stays hidden until
			// `showWindow` makes it visible.
			finishedConstruction = true;
			return;
		}

		// This is the path for later instances. Existing files are handed to `OpenFileRunnable`,
		// and if none exist nothing is queued. Only an empty argument array raises the frame
		// through `showRunnable`.
		if (s != null && s.length >= 1) {
			Vector files = new Vector ();
			for (int i = 0; i < s.length; i ++) {
				if (s[i] == null)
					continue;

				File file = new File (s[i]);
				if (file.exists ()) {
					files.add (file);
				}
			}

			if (files.size () > 0) {
				File[] f = (File[]) files.toArray (new File[files.size ()]);
				SwingUtilities.invokeLater (new OpenFileRunnable (f));
			}
		} else SwingUtilities.invokeLater (showRunnable);
		finishedConstruction = true;
	}

	/**
	 * Volatile so the constructor's polling thread sees the write made on the event thread.
	 */
	private volatile boolean frameMade = false;
	private Runnable makeFrame = new Runnable () {
		public void run () {
			try {
				frame = new WebBlenderFrame (null);
			} catch (Throwable t) {
				t.printStackTrace ();
			} finally {
				frameMade = true;
			}
		}
	};

	static WebBlender runtimeInstance = null;

	/**
	 * Counts down once per second, printing each remaining second; an interrupt ends the countdown
	 * silently.
	 */
	private static void pause (int seconds) {
		try {
			for (int i = seconds; i > 0; i --) {
				System.out.println ("Paused: "+i);
				Thread.sleep (1000);
			}
		} catch (InterruptedException ie) {}
	}

	public static boolean REGISTRATION_CHECKED = false;
	public static void main (String[] s) {
		if (s.length > 0 && s[0] != null && s[0].equals ("-debug")) {
			Debugger.setDebugging (true);
		}
		LinuxJNI.getIconPathByName ("hello");

		/*********** SESSION MANAGER ****************/
 		SessionManager.initialize (APPLICATION_NAME, APPLICATION_VERSION, true);

		Class cls = WebBlender.class;

 		// When the consolidator returns false, the process exits before any window or splash is
 		// created.
 		if (!JVMConsolidator.initialize (cls, s)) {
  			System.out.println ("Deferred to an existing JVM.  Shutting down...");
 			System.exit (0);
 			return;
  		}

		GridBagConstraints gbc;

		// Anchors the about-dialog body text at the bottom left, 236 pixels in from the left,
		// stretched horizontally.
		gbc = new GridBagConstraints ();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets = new Insets (6, 236, 66, 6);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS = gbc;

		gbc = new GridBagConstraints ();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		gbc.insets = new Insets (6, 236, 6, 6);
		ABOUT_DIALOG_LINK_CONSTRAINTS = gbc;

		// Set before the splash is created so its text uses this layout.
		SPLASH_SCREEN_CENTER_TEXT = true;
		SPLASH_SCREEN_TEXT_LEFT_INSET = 190;

		// The image file name comes from the string resources and is resolved relative to this
		// class's package.
		Image splashImage = Utilities.loadImage (cls.getResource ("resources/" + Strings.getDefaultStrings().get ("splashScreenImage")));
		splash = SplashScreen.createAndShowSplashScreen (Utilities.makeBufferedImage (splashImage));
		SplashScreen.setDisplayText (Strings.getDefaultStrings().get ("splashMessageInitLAndF"));

		setLookAndFeel ();

		SplashScreen.setDisplayText (Strings.getDefaultStrings().get ("splashMessageInitToolkits"));

		ImageUtilities.initialize (true);

		checkMinimumRequirements (1.4f, 3, 10, APPLICATION_NAME);

		checkMinimumRequirements (new int[] {256, 800}, new int[] {256, 700}, APPLICATION_NAME, false);

		checkMinimumRequirements (null, new Dimension (1024, 768), APPLICATION_NAME, false, true, true);

		FontUtilities.RESTRICT_TO_WEBSAFE_FONTS = true;
		VisualMember.SUPPORT_ANIMATIONS = true;
		ITunesLibraryObject.ALLOW_STREAMING_FILES = true;
		FileManager.initialize (APPLICATION_NAME+" tmp.log");

		// Each library is initialized only when its preference (default true) allows it and the
		// library is available.
		if (PreferenceManager.roaming.getBoolean (LibraryPanel.KEY_IPHOTO, true)
			&& IPhotoUtilities.isIPhotoAvailable ()
			) {
			SplashScreen.setDisplayText (Strings.getDefaultStrings().get ("splashMessageInitIPhoto"));
			IPhotoUtilities.initialize ();
		}
		if (PreferenceManager.roaming.getBoolean (LibraryPanel.KEY_ITUNES, true)
			&& ITunesUtilities.isITunesAvailable ()
			) {
			SplashScreen.setDisplayText (Strings.getDefaultStrings().get ("splashMessageInitITunes"));
			ITunesUtilities.initialize ();
		}

 		if (OSTricks.usingMac) {
			// A `NoSuchMethodException` is printed, and startup continues without the opener.
			try {OpenDocumentManager.addDocumentOpener (new WBClassDocumentOpener (WebBlenderRegistrar.global, cls));}
			catch (NoSuchMethodException nsme) {nsme.printStackTrace ();}
		}

		SplashScreen.setDisplayText (Strings.getDefaultStrings().get ("splashMessageInitIO"));
		MovieUtilities.initialize ();
 		MiscIO.initialize ();

		SplashScreen.setDisplayText (Strings.getDefaultStrings().get ("splashMessageInitAudio"));
		AudioUtilities.initialize ();

		SplashScreen.setDisplayText (Strings.getDefaultStrings().get ("splashMessageInitTTS"));
 		MemoryMonitor.initialize ();

		SplashScreen.setDisplayText (Strings.getDefaultStrings().get ("splashMessageSpellCheck"));
		SpellCheck.initialize ();

		SplashScreen.setDisplayText ("");
		SplashScreen.setDisplayText (Strings.getDefaultStrings().get ("splashMessageInitMain"));
		// Constructed before showWindow is queued. showWindow still re-queues itself until
		// finishedConstruction is set and then disposes the splash screen.
		new WebBlender (s);
		SwingUtilities.invokeLater (showWindow);

		SplashScreen.setDisplayText ("");

		// the registration check runs in a separate thread
		Thread checkRegThread = new Thread () {
			public void run () {
				checkRegistration ();
				// Polls every 250 ms until the main frame is visible and no message dialog is
				// showing, so the missing-files dialog does not stack on the registration dialog.
				while (!runtimeInstance.frame.isVisible () || MessageDialog.isMessageShowing ()) {
					try {Thread.sleep (250);} catch (Exception e) {Thread.yield ();}
				}
				SwingUtilities.invokeLater (new Runnable () {
					public void run () {
						MiscFileDialog.showMissingFilesDialog (WebBlender.runtimeInstance.frame, APPLICATION_NAME, new String [] {"Photos", "Clip Art", "Buttons", "Animations", "Themes"});
					}
				});
			}
		};
		checkRegThread.start ();

		SplashScreen.setDisplayText (Strings.getDefaultStrings().get ("splashMessageInitFinish"));
	}

	/**
	 * Any Throwable, including linkage errors, is reported as no export support.
	 */
	public static boolean isQTExportEnabled () {
		try {
			return MovieUtilities.isAvailable ("mov");
		} catch (Throwable t) {return false;}
	}

	private static SplashScreen splash;

	/**
	 * Checks once right away, then again after construction finishes, and shows the dialog only if
	 * still unregistered. A normal return always leaves `REGISTRATION_CHECKED` true, and the
	 * finally activates the startup dialogs even when a check throws.
	 */
	public static void checkRegistration () {
		try {
			if (!WebBlenderRegistrar.global.isRegistered (runtimeInstance.frame))
				REGISTRATION_CHECKED = true;

			// wait until the runtime has finished constructing
			while (!runtimeInstance.finishedConstruction) {
				try {Thread.sleep (100);} catch (InterruptedException ie) {Thread.yield ();}
			}
			if (!WebBlenderRegistrar.global.isRegistered (runtimeInstance.frame)) {
				WebBlenderRegistrar.global.showDialog (runtimeInstance.frame);
				REGISTRATION_CHECKED = true;
			} REGISTRATION_CHECKED = true;
		} finally {
			StartupDialogManager.setActive ();
		}
	}

	// don't show the window until the runtime has finished constructing
	static Runnable showWindow = new Runnable () {
		public void run () {
			if (!runtimeInstance.finishedConstruction) {
				SwingUtilities.invokeLater (this);
				return;
			}
			// `splash` was assigned in `main` before this Runnable was queued, so it can be
			// disposed once the frame is visible.
			runtimeInstance.frame.setVisible (true);
			splash.dispose ();
		}
	};

}
