package com.t4l.qt;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JOptionPane;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.comp.Component;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

public class MiscQT implements StdQTConstants
{
    public static Object syncObject = new Object();

    /**
    A convenience method to create a temporary QTFile with the given extension.
    **/
    public static QTFile createTempFile ( String suffix )
    throws IOException, QTException
    {
		File file = FileManager.createTempFile(null,"qtmov",suffix,true);
		return getQTFile(file, true);
    }

    public static QTFile getQTFile ( File f, boolean shouldExist )
    throws QTException
    {
		// Try the plain method, just the filename.
    	// If that fails, try the absolute method, with the filename and full path
    	// If that fails, try the URL method.
		try {
			QTFile file = new QTFile (f);
			// The existence check throws inside the try, so a missing file also moves on to the
			// next path form.
			if (shouldExist && !file.exists()) throw new QTException ("File doesn't exist.");
			return file;
		} catch (quicktime.QTException e) {
			// Try full path
			try {
				QTFile file = new QTFile(f.getAbsoluteFile());
				if (shouldExist && !file.exists()) throw new QTException ("File doesn't exist.");
				return file;
			}
			catch (quicktime.QTException e2) {
				try {
					// This strips the "file:" scheme from the URI form, so the path keeps its URI
					// encoding. For example, "/tmp/a b.mov" becomes "file:/tmp/a%20b.mov" and then
					// "/tmp/a%20b.mov".
					QTFile file = new QTFile(f.toURI().toURL().toString().substring("file:".length()));
					if (shouldExist && !file.exists()) throw new QTException ("File doesn't exist.");
					return file;
				}
				catch (Exception e3) {
					// Every failure of the last form ends here, and the earlier exceptions are
					// dropped.
					throw new QTException ("File could not be found: " + f);
				}
			}
		}

    }

	/**
		Convenience method to export a movie to a file with the given exporter.
	 */
	public static void convertMovie(
			quicktime.io.QTFile destFile, quicktime.std.movies.Movie theMovie,
			com.t4l.swing.FeedbackMonitor monitor, quicktime.std.qtcomponents.MovieExporter exporter, String monitorNote) 
			throws Exception {
		quicktime.std.movies.MovieProgress mp = getMovieProgress(monitor, monitorNote);
		exporter.setProgressProc(mp);
		if (monitor != null) {
			monitor.setNote(com.t4l.util.Strings.getDefaultStrings().get("MiscQT.StepMessageConverting"));
			monitor.setIndeterminate(true);
		}
		// The whole movie is exported, from time 0 to its duration.
		exporter.toFile(destFile, theMovie, null, 0, theMovie.getDuration());
		theMovie.setProgressProc(mp);

	}

	/**
	 * Gets a MovieProgress object that directs its output to the given
	 * FeedbackMonitor. Note that if the given monitor is null, no progress will
	 * be made available.
	 */
	public static quicktime.std.movies.MovieProgress getMovieProgress(final com.t4l.swing.FeedbackMonitor monitor, final String note) {
		return new quicktime.std.movies.MovieProgress() {
			@Override
			public int execute(quicktime.std.movies.Movie m, int msg,
					int whatOperation, float percentDone) {
				// Cancellation is checked at the start of every callback, before any sleep or UI
				// work.
				if (monitor != null && monitor.isDone()) {
					// userCanceledErr
					return -128;
				}
				// The 25 ms pause applies to every callback, so it slows the whole export.
				try {
					// Just to make sure the Swing thread can interrupt,
					// go to sleep for a few milliseconds.
					Thread.sleep(25);
				} catch (InterruptedException e) {
					com.t4l.error.ErrorManager.println(e);
					Thread.yield();
				}
				// Report progress
				try {
					// 1 = progress update percent message
					if (msg == 1
							&& monitor != null) {
						// percentDone is copied into a final local so the Runnable can capture it.
						final float pdone = percentDone;
						// Swing components are updated only through invokeLater.
						javax.swing.SwingUtilities
								.invokeLater(new Runnable() {
									@Override
									public void run() {
										// The monitor must be a FeedbackPanel here. This Runnable
										// runs later on the event thread, outside the catch below.
										if (((com.t4l.swing.FeedbackPanel) monitor).cancel != null) {
											((com.t4l.swing.FeedbackPanel) monitor).cancel.setEnabled(true);
										}
										monitor.setIndeterminate(false);
										if (note == null) {
											monitor.setNote(com.t4l.util.Strings
													.getDefaultStrings().get(
															"MiscQT.StepMessageConverting"));
										} else {
											monitor.setNote(note);
										}
										// This scales the fraction to a whole percent, truncated.
										// For example, 0.375 shows as 37.
										monitor.setProgress((int) (pdone * 100f));
									}
								});
					}
				} catch (Throwable t) {
					com.t4l.error.ErrorManager.println(t);
				}
				// Zero is returned whenever the monitor is not done, including when reporting
				// failed.
				return 0;
			}
		};
	}

	/**
	 * Allows the user to interactively create a MovieExporter, and saves the
	 * settings under the given preference name.
	 * 
	 * @param settingsName
	 *            The name of the preference where the options will be saved.
	 *            You can retrieve the settings at any time when you want to
	 *            create a MovieExporter by using the
	 *            <code>loadExporter</code> method.
	 */
	public static quicktime.std.qtcomponents.MovieExporter getMovieExporter(String fileTypeString, String settingsName, boolean promptUser,
			Vector disposables, com.t4l.prefs.PreferenceManager prefs) throws Exception {
		// Clean up the string arguments.
		if (settingsName != null)
			settingsName = settingsName.toLowerCase();
		if (fileTypeString != null)
			fileTypeString = fileTypeString.toLowerCase();

		// Build the preference key for these settings.
		String key = createStandardKey(settingsName, fileTypeString);

		// Let the user pick options interactively and store them as default
		// prefs.
		boolean noChange = true;
		// loadExporter rebuilds the key from this one, and isStandardKey makes that second build
		// return it unchanged.
		MovieExporter exporter = loadExporter(key, fileTypeString, disposables, prefs);

		// Ask the user for particular settings.
		// This will pop up a dialog.
		if (promptUser) {
			// Let user select new settings if he wants to
			try {
				// We need a sample movie for some of the MovieExporter's
				// settings.
				if (QTUtils.sampleFile == null) {
					// This runs only while sampleFile is null, and the results are cached in
					// QTUtils for later calls.
					QTUtils.sampleFile = FileManager.createTempFile(null,
							"sample", "MOV", false);
					// The resource name is relative, so it resolves inside the com/t4l/qt package.
					java.io.InputStream in = QTUtils.class.getResource(
							"tiny_test.MOV").openStream();
					MiscIO.readFileFromInputStream(QTUtils.sampleFile, in, -1, "MOV");
					in.close();
					QTUtils.sampleMovie = readMovie(QTUtils.sampleFile);
				}
			} catch (Exception e) {
				com.t4l.error.ErrorManager.println(e);
				QTUtils.sampleFile = null;
			}
			// Settings are saved below only when this returns false.
			noChange = exporter.doUserDialog(QTUtils.sampleMovie, null, 0, 0);
		}

		// If anything at all changed since the last run we will save the
		// changes into the preferences.
		if (noChange == false) {
			// The settings are stored as a String of the container bytes, one char per byte in
			// ISO-8859-1, and loadExporter turns them back with getBytes in the same charset.
			String newString = new String (exporter.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");
			prefs.setString(key, newString);
			prefs.save();
		}
		return exporter;
	}

	/**
		 Instantiate the "right" MovieExporter from this file type.
	 
		 @throws quicktime.QTException 	 
		 @see #loadExporter
	*/
	public static quicktime.std.qtcomponents.MovieExporter createMovieExporter(String fileTypeString) 
	throws quicktime.QTException {
		// 'spit': movie export component type
		int componentType = 1936746868;
		int componentSubType = StdQTConstants.movieFileType;
		// The suffix is cut only when the dot is at index 3 or later. "avi.x" becomes "avi", while
		// ".avi" stays whole.
		if (fileTypeString.indexOf('.') >= 3)
			fileTypeString = fileTypeString.substring(0, fileTypeString.indexOf('.'));
		String s[];
		// Three-letter names are also tried padded with a space to four characters. For example,
		// "avi" gives "avi", "AVI", "avi " and "AVI ".
		if (fileTypeString.length() == 3) {
			s = new String[] { fileTypeString.toLowerCase(),
					fileTypeString.toUpperCase(),
					fileTypeString.toLowerCase() + " ",
					fileTypeString.toUpperCase() + " " };
		} else {
			s = new String[] { fileTypeString.toLowerCase(),
					fileTypeString.toUpperCase() };
		}
		// Candidates are tried in order, and the first exporter that can be created is returned.
		for (int i = 0; i < s.length; i++) {
			MovieExporter exporter = null;

			int fileType = movieFileType;
			// These tests are case-sensitive, so upper-case candidates such as "WAV" skip them and
			// fall to toOSType.
			if (s[i].indexOf("wav") != -1) {
				fileType = kQTFileTypeWave;
				componentSubType = -1;
			} else if (s[i].indexOf("dvc") != -1) {
				// 'dvc!'
				fileType = 1685480225;
				componentSubType = 1685480225;
			} else if (s[i].indexOf("avi") != -1) {
				// 'VfW '
				fileType = 1449547552;
				componentSubType = 1449547552;
			} else if (s[i].indexOf("mov") != -1) {
				fileType = movieFileType;
				componentSubType = movieFileType;
			} else if (s[i].indexOf("m4a") != -1) {
				fileType = movieFileType;
				componentSubType = movieFileType;
			} else if (s[i].indexOf("m4v") != -1) {
				fileType = movieFileType;
				componentSubType = movieFileType;
			} else {
				fileType = quicktime.util.QTUtils.toOSType(s[i]);
				componentSubType = -1;
			}

			// The exporter is looked up by file type first, then by component type and subtype
			// when the subtype is not -1.
			try {
				exporter = new MovieExporter(fileType);
				return exporter;
			} catch (quicktime.QTException e) {
				// Fall back to looking up the component by subtype.
			}
			if (componentSubType != -1) {
				try {
					Component component = new Component(componentType, componentSubType);
					exporter = new MovieExporter(component);
					return exporter;
				} catch (quicktime.QTException e) {
				}
			}
		}
		System.err.println("MiscQT could not create a MovieExporter for \""
				+ fileTypeString + "\"");
		// This is a RuntimeException, so callers that catch only QTException will not stop it.
		throw new RuntimeException("Unsupported file format \"" + fileTypeString + "\"");
	}

	/**
		 Convenience method to create a MovieExporter with some previous or at least initial
		 settings. Once this MovieExporter is extant, user can use it by simply passing a
		 movie to <code>MovieExporter.toFile()</code>.  The settings are looked up under the
		 preference name built from <code>key</code> and the file type.
	 
		 @throws quicktime.QTException 	 
		 @see #createMovieExporter
	 */
	public static quicktime.std.qtcomponents.MovieExporter loadExporter(
			String key, String fileTypeString, Vector disposables, com.t4l.prefs.PreferenceManager prefs)
			throws QTException {
		MovieExporter exporter = createMovieExporter(fileTypeString);

		// If there are settings for this exporter, load 'em.
		key = createStandardKey(key, fileTypeString);
		String s = prefs.getString(key, null);

		// If there is no user setting, find a default
		if (s == null) {
			// The already-built key is passed as the name, and createStandardKey returns it
			// unchanged.
			s = getDefaultExportSettings(fileTypeString, key, null);
		}

		// Loading an existing setting
		if (s == null)
			return exporter;
		try {
			byte[] b = s.getBytes("ISO-8859-1");
			AtomContainer ac = new AtomContainer();
			Atom a = new Atom(0);
			ac.setAtomData(a, b);

			// The copy is capped at the smaller of the container size and the byte count.
			int v = Math.min(ac.getSize(), b.length);			
			ac.copyFromArray(0, b, 0, v);
			exporter.setExportSettingsFromAtomContainer(ac);

			System.out.println("MiscQT: I successfully loaded the settings: \""
					+ key + "\".");

		} catch (Exception e) {
			com.t4l.error.ErrorManager.println(e);
			System.err
					.println("MiscQT: An error occurred trying to load settings for \""
							+ key
							+ "\".  I used the default settings and kept going.");
		}
		return exporter;
	}

	/**
	 * Gets the key used for the given file type when saving MovieExporter
	 * settings. This method looks for platform-dependent settings.
	 * 
	 * @param fileType
	 *            Example: "avi".
	 */
	private static String createStandardKey(String prefName, String fileType) {
		// A null preference name becomes "defaults".
		if (prefName == null)
			prefName = "defaults";
		// A key that already has the standard form is returned as is, so "qt.export." is never
		// nested twice.
		if (isStandardKey(prefName))
			return prefName;

		prefName = prefName.toLowerCase();
		// fileType must not be null here.
		fileType = fileType.toLowerCase();
		// The OS name is cut at its first space. For example, "Windows XP" gives the key
		// "qt.export.defaults.avi.Windows".
		String os = com.t4l.OSTricks.getOSNameString();
		if (os.indexOf(" ") != -1) {
			os = os.substring(0, os.indexOf(" "));
		}
		String key = "qt.export." + prefName + "." + fileType + "." + os;

		// The "103" variant is used only when defaultSettings holds it; otherwise the plain key is
		// used.
		if (com.t4l.OSTricks.usingMac) {
			if (com.t4l.OSTricks.getOS() <= 3) {
				// Mac OS X version 10.3 requires special handling
				String osx103Key = key + "103";
				if (defaultSettings.containsKey(osx103Key)) {
					return osx103Key;
				}
			}
		}

		return key;
	}

	/**
	 * Gets whether the given string has the same format as strings produced by
	 * <code>createStandardKey</code>. It is up to you to know which
	 * preferences fit this criteria.
	 */
	private static boolean isStandardKey(String key) {
		// The key must start exactly with "qt.export." and have two more dot-separated parts that
		// are not empty. Any further dots belong to the last part, so "qt.export.avi" fails.
		int i = key.indexOf("qt.export.");
		if (i != 0)
			return false;
		key = key.substring("qt.export.".length());
		i = key.indexOf('.');
		if (i == -1)
			return false;
		String prefName = key.substring(0, i);
		key = key.substring(i + 1);
		i = key.indexOf('.');
		if (i == -1)
			return false;
		String fileType = key.substring(0, i);
		key = key.substring(i + 1);
		String os = key;
		if (prefName.length() > 0 && os.length() > 0 && fileType.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * This is filled once at class load. If loading fails, it stays empty and every default lookup
	 * returns null.
	 */
	private static java.util.Properties defaultSettings = loadDefaultSettings();

	/**
	 * Loads the default settings. This will only work with the default filename
	 * "defaultQT.prefs" that is expected to be in a classpath of this class.
	 */
	private static java.util.Properties loadDefaultSettings() {
		java.util.Properties _defaultSettings = new java.util.Properties();
		try {
			// A missing resource makes url null. The exception is caught here and leaves the
			// settings empty.
			java.net.URL url = MiscQT.class.getResource("defaultQT.prefs");
			java.io.InputStream in = url.openStream();
			_defaultSettings.load(in);
			in.close();
		} catch (Exception e) {
			com.t4l.error.ErrorManager.println(e);
		}
		return _defaultSettings;
	}

	/**
	 * Retrieves the default QT export settings from "defaultQT.prefs" for the
	 * given file type and settings name, or null if there are none.
	 */
	public static String getDefaultExportSettings(String fileType, String name, Movie mov) {
		// While this is false, file stays null, only the classpath copy is read, and a missing key
		// ends with the console message.
		final boolean REWRITE_PREFS_FILE = false;
		
		// "m4v" never has defaults.
		if (fileType.equalsIgnoreCase("m4v")) return null;
		
		try {
			File file = null;
			if (REWRITE_PREFS_FILE) {
				file = com.t4l.io.MiscIO.findFile("defaultQT.prefs",
						System.out);
				if (file == null) {
					System.err.println("Could not locate the resource \""+"defaultQT.prefs\".  Default QT settings will be used; unless you specifically change these settings your movie quality will be rather poor.");
					return null;
				}

				try {
					java.io.InputStream in = new java.io.FileInputStream(
							file);
					defaultSettings.clear();
					defaultSettings.load(in);
					in.close();
				} catch (Exception e) {
					com.t4l.error.ErrorManager.println(e);
					return null;
				}
			}

			// Check to see if the key is available
			String key = createStandardKey(name, fileType);
			// Before QuickTime 6, a key with "5" appended wins when present; otherwise the plain
			// key is tried.
			if (QTSession.getMajorVersion() < 6) {
				// QuickTime versions before 6 use their own keys
				String pre6Key = key + "5";
				if (defaultSettings.containsKey(pre6Key)) {
					return (String) defaultSettings.get(pre6Key);
				}
			}
			if (defaultSettings.containsKey(key)
					&& REWRITE_PREFS_FILE == false) {
				System.out.println("MiscQT loaded the settings \""
						+ key + "\"");
				return (String) defaultSettings.get(key);
			}

			// Key or file are missing.
			if (file != null) {
				System.out.println("MiscQT did not load the settings \""
						+ key + "\"");
				if (file.canWrite() == false) {
					JOptionPane
							.showMessageDialog(
									null,
									"Although the file \"defaultQT.prefs\" exists, I can't write to it.\nSo the default QT settings will be used.");
					return null;
				} else {
					// Create the missing settings using a dialog
					int i = JOptionPane
							.showConfirmDialog(
									null,
									"There are no default settings for \""
											+ fileType
											+ "\".\nWould you like to create them now?",
									"Default Options",
									JOptionPane.YES_NO_OPTION);
					if (i == JOptionPane.YES_OPTION) {
						MovieExporter e = createMovieExporter(fileType);
						e.doUserDialog(mov, null, 0, 0);
						String s = new String(e.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");
						defaultSettings.setProperty(key, s);
						java.io.FileOutputStream out = new java.io.FileOutputStream(
								file);
						defaultSettings.store(out, "qt.export.defaults");
						out.close();
						System.err.println("New preferences saved: "+file.getAbsolutePath());
						return s;
					}
					return null;
				}
			} else {
				System.err
						.println("There are no settings in \"defaultQT.prefs\" for the key \""
								+ key
								+ "\".  The default QT settings will be used; unless you specifically adjust these settings, your movie quality will be poor.");
				return null;
			}
		} catch (Throwable t) {
			com.t4l.error.ErrorManager.println(t);
			return null;
		}
	}
	/**
	 * Closes the QuickTime session completely. After this method is invoked no
	 * QuickTime functionality will be available until you re-open the session!
	 * This is useful if you want to make sure QuickTime has completely quit on
	 * the system.
	 * <p>
	 * This method is synchronized on <code>syncObject</code> to ensure only one
	 * thread can invoke this at a time.
	 * </p>
	 */
	public static void shutdown() {
		synchronized (syncObject) {
			int ctr = 0;
			try {
				// The loop runs until the session reports it is no longer initialized, because one
				// close may not be enough.
				while (QTSession.isInitialized()) {
					ctr++;
					QTSession.close();
				}

			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (ctr == 0)
				System.out.println("No QuickTime sessions closed.");
			else if (ctr == 1)
				System.out.println("1 QuickTime session closed.");
			else if (ctr > 1)
				System.out.println(ctr + " QuickTime sessions closed.");
		}
	}

	public static Movie readMovie(final File f) throws quicktime.QTException,
			IOException {
		Movie theMovie = null;
		// The file must exist, or getQTFile throws.
		theMovie = Movie.fromFile(quicktime.io.OpenMovieFile.asRead(getQTFile(f, true)));
		return theMovie;
	}

	/**
		 Resynthesizes audio with the Quicktime conversion system.  This resampling 
		 process will replace the entry's old audio file.
	 */
	public static void resampleAudioEntry(AudioEntry entry, String fileType) {
		File f = entry.getFile();
		File newAudio = resampleAudioFile(f, fileType);
		if (newAudio != null)
			entry.setFile(newAudio);
	}

	/**
	 * Resynthesizes an audio file with the QuickTime conversion system. This
	 * resampling process will not alter the original file. User is responsible
	 * for deleting the old file.
	 */
	public static File resampleAudioFile(File f, String fileType) {
		// The M4A default goes to the three-argument form, which exports as a movie file with the
		// extension "m4a".
		if(fileType == AudioUtilities.VALUE_M4A_DEFAULT) return resampleAudioFile(f,AudioUtilities.VALUE_M4A_DEFAULT,"m4a");
		try {
			QTFile srcFile = getQTFile(f, true);

			OpenMovieFile omf = OpenMovieFile.asRead(srcFile);

			Movie mov;
			try {
				mov = Movie.fromFile(omf);
			} finally {
				omf.close();
			}

			File outFile = FileManager.createTempFile(null, "audio", "wav", true);
			// The temp file is recreated empty so the existence check in getQTFile passes.
			if (outFile.exists())
				outFile.delete();
			outFile.createNewFile();
			QTFile dest = getQTFile(outFile, true);

			MovieExporter exporter = new MovieExporter(kQTFileTypeWave);
			// Saved defaults are used when present; otherwise the user picks settings in a dialog.
			if (fileType != null
					&& getDefaultExportSettings(fileType, null, null) != null) {
				AtomContainer ac = AtomContainer
						.fromQTHandle(new QTHandle(getDefaultExportSettings(fileType,
								null, null).getBytes("ISO-8859-1")));
				exporter.setExportSettingsFromAtomContainer(ac);
			} else
				exporter.doUserDialog(mov, null, 0, 0);
			exporter.validate(mov, null);
			exporter.toFile(dest, mov, null, 0, mov.getDuration());

			quicktime.util.QTUtils.reclaimMemory();
			
			return outFile;

		} catch (Exception e) {
			// Any failure returns null, and resampleAudioEntry then keeps the old file.
			com.t4l.error.ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Resynthesizes an audio file with the QuickTime conversion system. This
	 * resampling process will not alter the original file. User is responsible
	 * for deleting the old file. Only <code>AudioUtilities.VALUE_M4A_DEFAULT</code>
	 * is supported as the type.
	 */
	public static File resampleAudioFile(File f, String fileType, String ext) {
		// This throws before the try, so an unsupported type is not turned into a null result.
		if(fileType != AudioUtilities.VALUE_M4A_DEFAULT) throw new IllegalArgumentException(
				"Cannot export to type: " + fileType);
		try {
			QTFile srcFile = getQTFile(f, true);

			OpenMovieFile omf = OpenMovieFile.asRead(srcFile);

			Movie mov;
			try {
				mov = Movie.fromFile(omf);
			} finally {
				omf.close();
			}

			File outFile = FileManager.createTempFile(null, "audio", ext, true);
			if (outFile.exists())
				outFile.delete();
			outFile.createNewFile();
			QTFile dest = getQTFile(outFile, true);

			MovieExporter exporter = new MovieExporter(StdQTConstants.movieFileType);
			if (fileType != null
					&& getDefaultExportSettings(fileType, null, mov) != null) {
				AtomContainer ac = AtomContainer
						.fromQTHandle(new QTHandle(getDefaultExportSettings(fileType,
								null, mov).getBytes("ISO-8859-1")));
				exporter.setExportSettingsFromAtomContainer(ac);
			} else
				exporter.doUserDialog(mov, null, 0, 0);
			exporter.validate(mov, null);
			exporter.toFile(dest, mov, null, 0, mov.getDuration());

			quicktime.util.QTUtils.reclaimMemory();
			
			return outFile;

		} catch (Exception e) {
			com.t4l.error.ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Exports a file with the QuickTime conversion system, using the exporter
	 * for the given OSType. This process will not alter the original file.
	 * User is responsible for deleting the old file.
	 */
	public static File exportOSType(File f, String fileType, String ext) {
		// This runs outside the try, so a failure here reaches the caller instead of returning
		// null.
		int osType = quicktime.util.QTUtils.toOSType(fileType);
		try {
			QTFile srcFile = getQTFile(f, true);

			OpenMovieFile omf = OpenMovieFile.asRead(srcFile);

			Movie mov;
			try {
				mov = Movie.fromFile(omf);
			} finally {
				omf.close();
			}

			File outFile = FileManager.createTempFile(null, "audio", ext, true);
			if (outFile.exists())
				outFile.delete();
			outFile.createNewFile();
			QTFile dest = getQTFile(outFile, true);

			MovieExporter exporter = new MovieExporter(osType);
			exporter.validate(mov, null);
			exporter.toFile(dest, mov, null, 0, mov.getDuration());

			quicktime.util.QTUtils.reclaimMemory();
			
			return outFile;

		} catch (Exception e) {
			com.t4l.error.ErrorManager.println(e);
			return null;
		}
	}

}
