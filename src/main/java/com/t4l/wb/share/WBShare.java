/*
 * Starts the application and keeps a single live WBShare instance with its main frame. main
 * initialises services behind a splash screen, then constructs the first instance, which builds
 * the frame on the event thread and records it in runtimeInstance. Any later construction forwards
 * its files to that instance, or just raises its frame. OpenFileRunnable, showRunnable, showWindow
 * and checkRegistration all wait until finishedConstruction is set before touching the frame,
 * re-posting or polling as needed. A separate RegistrationChecker thread runs checkRegistration
 * after the main frame is requested.
 */
package com.t4l.wb.share;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.FontUtilities;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WBClassDocumentOpener;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The class to manage <code>WBShare</code> instances.
 */
public class WBShare extends Application {
	private static final String APPLICATION_NAME = "WebBlender Share";
	private static final float APPLICATION_VERSION = 2.0f;
	/**
	 * The first instance constructed. Later instances route their arguments to its frame rather
	 * than making their own.
	 */
	static WBShare runtimeInstance = null;
	/**
	 * Set by checkRegistration on each path that reaches its end.
	 */
	public static boolean REGISTRATION_CHECKED = false;
	protected String OVERFLOW = Strings.getDefaultStrings().get("WebBlender.overflow");
	static {
		// Registers the name and version before any instance exists.
		setApplication(APPLICATION_NAME, APPLICATION_VERSION);
	}
	public static SuffixFileFilter SUPPORTED_AUDIO_FILES = new SuffixFileFilter(
		new String[] {"wav", "mp3", "mid"});
	private static SuffixFileFilter SUPPORTED_NETCAST_FILES;

	/**
	 * Built on the first call and reused afterwards.
	 */
	public static SuffixFileFilter getNetcastFileFilter() {
		if (SUPPORTED_NETCAST_FILES == null) {
			SUPPORTED_NETCAST_FILES = new SuffixFileFilter(new String[] {"m4a", "mp3", "mov", "mp4", "m4v", "pdf"}, Strings.getDefaultStrings().get("netcastChannelEditorSupportedFiles"));
		}
		return SUPPORTED_NETCAST_FILES;
	}
	public static final String
		LINK_LOCK_KEY = "share.linkable"
		, THEME_KEY = "theme"
		;
	/**
	 * Assigned on the event thread by makeFrame.
	 */
	WBShareFrame frame;

	public WBShare(File[] file) {
		this(createStringArray(file));
	}

	/**
	 * Keeps the array length, so a null File leaves a null entry in the result.
	 */
	private static String[] createStringArray(File[] file) {
		String[] arg = new String[file.length];
		for (int i = 0; i < file.length; i++) {
			if (file[i] != null) {
				arg[i] = file[i].getAbsolutePath();
			}
		}
		return arg;
	}

	public WBShare(String[] s) {
		this(s, true);
	}

	/**
	 * Opens files in the running instance's frame on the event thread.
	 */
	class OpenFileRunnable implements Runnable {
		File[] file;

		public OpenFileRunnable(File[] f) {
			file = f;
		}

		public void run() {
			// Until construction ends it sleeps 250 ms and re-posts itself, so the files wait
			// rather than being dropped.
			if (! runtimeInstance.finishedConstruction) {
				try {
					Thread.sleep(250);
				} catch (Exception e) {Thread.yield();}
				SwingUtilities.invokeLater(new OpenFileRunnable(file));
				return;
			}
			ApplicationFrame frame = runtimeInstance.frame;
			// Prefers the foremost application frame, so files open in whichever document window
			// is in front.
			if (WindowManager.getForemost() instanceof ApplicationFrame) {
				frame = (ApplicationFrame) WindowManager.getForemost();
			}
			frame.toFront();
			frame.setState(Frame.NORMAL);
			for (int i = 0; i < file.length; i++) {
				// Skips null, missing or unreadable files without reporting them.
				if (file[i] == null || (! file[i].exists()) || (! file[i].canRead())) {continue;}
				frame.open(file[i]);
			}
		}
	}

	/**
	 * Raises the running frame, retrying every 10 ms until construction has finished.
	 */
	Runnable showRunnable = new Runnable() {
		public void run() {
			if (WBShare.runtimeInstance.finishedConstruction) {
				runtimeInstance.frame.toFront();
				runtimeInstance.frame.setState(Frame.NORMAL);
			} else {
				try {
					Thread.sleep(10);
				} catch (Exception e) {}
				SwingUtilities.invokeLater(this);
			}
		}
	};
	/** If this is the first instance, the frame is created on the EDT and, if requested,
	  * shown.  Otherwise the given files are opened in the running instance (or its
	  * frame is brought to the front when there are no arguments).
	  */
	public WBShare(String[] s, boolean showImmediately) {
		// A leading "-debug" argument turns on debugging, but it is still kept in the argument
		// list below.
		int startCtr = 0;
		if (s.length > 0 && s[0] != null && s[0].equals("-debug")) {
			Debugger.setDebugging(true);
			startCtr++;
		}
		// When five or more frames already exist, this shows the overflow message and returns
		// without registering or opening anything.
		if (WBShareFrame.count() >= 5) {
			MessageDialog.showErrorDialog(WindowManager.getForemost(), OVERFLOW);
			return;
		}
		if (OSTricks.usingMac) {
			File f = new File(ApplicationFrame.OSX_LAUNCH_FILELIST);
			// If the macOS launch file list is readable, it replaces every argument with that
			// single path.
			if (f.exists() && f.canRead()) {
				s = new String[] {ApplicationFrame.OSX_LAUNCH_FILELIST};
			}
		}
		Vector v = new Vector();
		for (int i = 0; i < s.length; i++) {
			String str = s[i];
			// Removes repeated arguments and keeps the first occurrence, so {"a","b","a"} becomes
			// {"a","b"}.
			if (! v.contains(str)) {
				v.add(str);
			}
		}
		s = (String[]) v.toArray(new String[v.size()]);
		for (int i = 0; i < s.length; i++) {
			System.out.println("s[" + i + "] = " + s[i]);
		}
		if (runtimeInstance == null) {
			runtimeInstance = this;
			// The frame must be built on the event thread. This thread spins on the volatile
			// frameMade, which makeFrame sets in a finally block, so the wait ends even if
			// creation throws.
			SwingUtilities.invokeLater(makeFrame);
			while (! frameMade) {
				try {
					Thread.sleep(25);
				} catch (Exception e) {
					Thread.yield();
				}
			}
			try {
				frame.launchArguments(s);
			} catch (Exception e) {
				ErrorManager.println(e);
			}

			if (showImmediately) {
				// Off the event thread, show() is posted and visibility is polled every 100 ms,
				// with a single warning after one second. On the event thread the posted task
				// could not run while this thread waited, so the frame is shown directly.
				if (! SwingUtilities.isEventDispatchThread()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							frame.show();
						}
					});
					long t = System.currentTimeMillis();
					boolean scary = false;
					while (! frame.isVisible()) {
						try {
							Thread.sleep(100);
							if ((! scary) && System.currentTimeMillis() - t > 1000) {
								scary = true;
								System.err.println("It took over a second to show the window...");
							}
						} catch (Exception e) {
							Thread.yield();
						}
					}
					if (scary) {
						System.err.println("AWT thread recovered: " + (System.currentTimeMillis() - t) + " ms");
					}
				} else {
					frame.show();
				}
			}
			// Set last. The runnables and checkRegistration poll this flag before using the frame.
			finishedConstruction = true;
		} else {
			// Only paths that exist are forwarded. If none do, nothing is opened and the frame is
			// not raised.
			if ((s != null) && (s.length >= 1)) {
				Vector files = new Vector();
				for (int i = 0; i < s.length; i++) {
					if (s[i] == null) {continue;}
					File file = new File(s[i]);
					if (file.exists()) {
						files.add(file);
					}
				}
				if (files.size() > 0) {
					File[] f = (File[]) files.toArray(new File[files.size()]);
					SwingUtilities.invokeLater(new OpenFileRunnable(f));
				}
			} else {
				// No arguments means the frame is just brought to the front.
				SwingUtilities.invokeLater(showRunnable);
			}
			finishedConstruction = true;
		}
	}

	private boolean finishedConstruction = false;
	private volatile boolean frameMade = false;
	private Runnable makeFrame = new Runnable() {
		public void run() {
			try {
				frame = new com.t4l.wb.share.WBShareFrame(null);
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				frameMade = true;
			}
		}
	};
	private static SplashScreen splash;

	/**
	 * Prints a countdown, sleeping one second per step. An interrupt ends it silently.
	 */
	private static void pause(int seconds) {
		try {
			for (int i = seconds; i > 0; i--) {
				System.out.println("Paused: " + i);
				Thread.sleep(1000);
			}
		} catch (InterruptedException ie) {
		}
	}

	public static void main(final String[] args) {
		SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION, true);
		PreferenceManager.initialize(APPLICATION_NAME + " Prefs.pref", "sysclock.cfg");
		// A false result means the arguments were handed to an existing JVM, so this process
		// exits.
		if (! JVMConsolidator.initialize(WBShare.class, args)) {
			System.out.println("Deferred to an existing JVM.  Shutting down...");
			System.exit(0);
			return;
		}
		ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(6, 236, 66, 6), 0, 0);
		ABOUT_DIALOG_LINK_CONSTRAINTS = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6, 236, 6, 6), 0, 0);
		SPLASH_SCREEN_CENTER_TEXT = true;
		SPLASH_SCREEN_TEXT_LEFT_INSET = 190;
		Image splashImage = Utilities.loadImage(WBShare.class.getResource("resources/" + Strings.getDefaultStrings().get("splashScreenImage")));
		splash = SplashScreen.createAndShowSplashScreen(Utilities.makeBufferedImage(splashImage));
		SplashScreen.setDisplayText(Strings.getDefaultStrings().get("splashMessageInitLAndF"));
		setLookAndFeel();
		SplashScreen.setDisplayText(Strings.getDefaultStrings().get("splashMessageInitToolkits"));
		ImageUtilities.initialize(true);
		checkMinimumRequirements(1.4f, 3, 10, APPLICATION_NAME);
		checkMinimumRequirements(new int[] {256, 800}, new int[] {256, 700}, APPLICATION_NAME, false);
		checkMinimumRequirements(null, new Dimension(1024, 768), APPLICATION_NAME, false, true, true);
		// iPhoto and iTunes are set up only if the roaming preferences allow it (default true) and
		// the application is available.
		if (PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_IPHOTO, true)) {
			if (IPhotoUtilities.isIPhotoAvailable()) {
				SplashScreen.setDisplayText(Strings.getDefaultStrings().get("splashMessageInitIPhoto"));
				IPhotoUtilities.initialize();
			}
		}
		if (PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_ITUNES, true)) {
			if (ITunesUtilities.isITunesAvailable()) {
				SplashScreen.setDisplayText(Strings.getDefaultStrings().get("splashMessageInitITunes"));
				ITunesUtilities.initialize();
			}
		}
		FontUtilities.RESTRICT_TO_WEBSAFE_FONTS = true;
		VisualMember.SUPPORT_ANIMATIONS = true;
		FileManager.initialize(APPLICATION_NAME);
		long odmStart = 0;
		if (OSTricks.usingMac) {
			try {
				OpenDocumentManager.addDocumentOpener(new WBClassDocumentOpener(WBShareRegistrar.global, WBShare.class));
				// Records when the document opener was registered, so the wait below covers open
				// requests arriving at launch.
				odmStart = System.currentTimeMillis();
			} catch (NoSuchMethodException nsme) {
				nsme.printStackTrace();
			}
		}
		SplashScreen.setDisplayText(Strings.getDefaultStrings().get("splashMessageInitIO"));
		MovieUtilities.initialize();
		MiscIO.initialize();
		SplashScreen.setDisplayText(Strings.getDefaultStrings().get("splashMessageInitAudio"));
		AudioUtilities.initialize();
		SplashScreen.setDisplayText(Strings.getDefaultStrings().get("splashMessageInitTTS"));
		MemoryMonitor.initialize();
		SplashScreen.setDisplayText(Strings.getDefaultStrings().get("splashMessageSpellCheck"));
		com.t4l.spell.SpellCheck.initialize();
		SplashScreen.setDisplayText("");
		SplashScreen.setDisplayText(Strings.getDefaultStrings().get("splashMessageInitMain"));
		// wait until no document open request has arrived for a moment
		long launchTime = Math.max(WBClassDocumentOpener.lastOpenCalledAt, odmStart);
		// Waits until 600 ms have passed since the later of the last open request and the opener
		// registration. For example, a last request at 1000 and registration at 900 mean waiting
		// until the clock reads at least 1600.
		while (System.currentTimeMillis() - launchTime < 600) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {}
		}
		// Construction blocks until the frame exists. showWindow and the registration thread then
		// wait for finishedConstruction themselves.
		new WBShare(args);
		SwingUtilities.invokeLater(showWindow);
		SplashScreen.setDisplayText("");
		Thread checkRegThread = new RegistrationChecker();
		checkRegThread.start();
		SplashScreen.setDisplayText(Strings.getDefaultStrings().get("splashMessageInitFinish"));
	}

	public static boolean isQTExportEnabled() {
		// Any Throwable, including linkage errors, is reported as export being unavailable.
		try {
			return MovieUtilities.isAvailable("mov");
		} catch (Throwable t) {
			return false;
		}
	}
	/**
	 * Shows the frame and closes the splash, re-posting itself every 10 ms until construction is
	 * complete.
	 */
	static Runnable showWindow = new Runnable() {
		public void run() {
			if (runtimeInstance.finishedConstruction) {
				runtimeInstance.frame.setVisible(true);
				splash.dispose();
			} else {
				try {
					Thread.sleep(10);
				} catch (Exception e) {}
				SwingUtilities.invokeLater(this);
			}
		}
	};

	/**
	 * Runs on the RegistrationChecker thread. It polls every 100 ms for construction to finish,
	 * then shows the registration dialog if the product is still unregistered.
	 */
	public static void checkRegistration() {
		if (! WBShareRegistrar.global.isRegistered(runtimeInstance.frame)) {
			REGISTRATION_CHECKED = true;
		}
		while (! runtimeInstance.finishedConstruction) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.yield();
			}
		}
		if (! WBShareRegistrar.global.isRegistered(runtimeInstance.frame)) {
			WBShareRegistrar.global.showDialog(runtimeInstance.frame);
			REGISTRATION_CHECKED = true;
			return;
		}
		REGISTRATION_CHECKED = true;
	}
}
