/*
 * Wraps QuickTime for Java as a movie toolkit. It reports which file extensions can be read and
 * written, opens frame importers, and keeps exporter settings as preference strings that the user
 * can edit. It describes an export format by exporting a bundled sample movie and reading the
 * result back. It also exports an Animation by first building a movie in a temp file (video track,
 * then audio tracks) and then converting or flattening it into the destination. Static fields are
 * shared by every instance: the WMV probe result, the cached sample movie and a silent WAV entry.
 * Most QuickTime work here sits between QTSession.open and QTSession.close.
 */
package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CodecName;
import quicktime.std.image.CodecNameList;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;

public class QTUtils implements MovieToolkit {
	/**
	 * Passed as oldAtom with type "mov", this makes exportMovie skip the exporter and flatten the
	 * assembled movie straight into the destination.
	 */
	public static final String BEST_MOVIE = "BEST MOVIE";

	public QTUtils() {
		// Construction throws a RuntimeException unless QTMiddleMan reports QuickTime for Java as
		// working, so any instance can assume a usable QuickTime layer.
		if (!QTMiddleMan.isQTJavaWorking())
			throw new RuntimeException("QTUtils: This MovieToolkit could not be constructed.");
	}

	public void shutdown() {
		MiscQT.shutdown();
	}
	/**
	 * Export extensions, all lower case, matching the lower-cased type strings that exportMovie
	 * compares against.
	 */
	String[] writableFileTypes = new String[] { "mov", "avi", "dvc", "mpg4" };
	/**
	 * Built during field initialization of each instance, so the first instance created on a Mac
	 * runs the WMV probe.
	 */
	String[] readableFileTypes = createReadableTypes();

	/**
	 * Returns the fixed lower-case list, and adds "wmv" only when supportsWMV reports success.
	 */
	private String[] createReadableTypes() {
		// wmv may not be readable so check on it
		java.util.Vector types = new java.util.Vector();
		types.add("moov");
		types.add("mov");
		types.add("avi");
		types.add("dvc");
		types.add("mpg");
		types.add("mpg4");
		types.add("mpeg");
		types.add("3gp");
		types.add("mp4");
		if (supportsWMV())
			types.add("wmv");
		return (String[])types.toArray(new String[types.size()]);
	}

	/**
	 * These two flags cache the probe: once checkedWMV is set, later calls return supportsWMV
	 * without touching QuickTime again.
	 */
	private static boolean checkedWMV;
	private static boolean supportsWMV;

	/**
	 * wmv files appear to only be readable when Flip4Mac is installed, not
	 * with the base java QT library alone.<br>
	 * This method will try to read a very small sample wmv file to determine if wmv
	 * files should be supported or not. The check is only done once, and only on Mac.
	 * @return true if wmv files are supported; false otherwise.
	 */
	public static boolean supportsWMV() {
		if (!OSTricks.usingMac)
			return false;
		if (checkedWMV)
			return supportsWMV;
		try {
			QTSession.open();
			// Copies the bundled tiny_test.wmv resource to a temp file and opens it as a movie;
			// any Throwable, including a missing resource, marks WMV as unsupported.
			File tmp = FileManager.createTempFile(null, null, "wmv", true);
			URL url = QTUtils.class.getResource("tiny_test.wmv");
			InputStream in = url.openStream();
			FileOutputStream out = new FileOutputStream(tmp);
			MiscIO.readInputStream(out, in, null,
				-1);
			out.close();
			in.close();
			MiscQT.readMovie(tmp).disposeQTObject();
			supportsWMV = true;
		} catch (Throwable e) {
			System.err.println("WMV files cannot be read.  (Flip4Mac does not appear to be installed.)");
			supportsWMV = false;
		} finally {
			// The session is closed and the check is flagged done whether or not the read worked,
			// so a failed probe is never retried.
			QTSession.close();
			checkedWMV = true;
		}
		return supportsWMV;
	}

	public String[] getReadableFileTypes() {
		return readableFileTypes;
	}

	public String[] getWriteableFileTypes() {
		return writableFileTypes;
	}

	/**
	 * Returns null when the file's type is not readable, or when QTFrameImporter construction
	 * throws (the exception is logged).
	 */
	public FrameImporter getFrameImporter(File file) {
		String fileType = MiscIO.getFileType(file, true);
		boolean hit = false;
		String[] readable = getReadableFileTypes();
		for (int i = 0; i < readable.length; i++) {
			// Only the list entry is lower-cased, so a match needs fileType to come back from
			// MiscIO.getFileType already in lower case.
			if (readable[i].toLowerCase().equals(fileType)) {
				hit = true;
				break;
			}
		}
		if (!hit)
			return null;
		try {
			return new QTFrameImporter(file);
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Disposes every object in disposables. A failing dispose is ignored and the remaining ones
	 * still run.
	 */
	private static void disposeAll(Vector disposables) {
		for (int i = 0; i < disposables.size(); i++) {
			try {
				((QTObject)disposables.get(i)).disposeQTObject();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns a String containing the export settings, or null if an error
	 * occurred. This is an internal QTJava AtomData string saved in
	 * byte form.
	 */
	public String getAtomData(String movieType, String oldAtom, PreferenceManager prefs) {
		// The vector is also passed to getMovieExporter, and whatever it holds is disposed in
		// finally, even when an exception makes the method return null.
		Vector disposables = new Vector();
		try {
			// Any exception is logged and yields null. The bytes are turned into a String one char
			// per byte in ISO-8859-1, the charset MiscQT reads the settings back with.
			MovieExporter settingsObject = MiscQT.getMovieExporter(movieType, oldAtom, false, disposables, prefs);
			disposables.add(settingsObject);
			return new String(settingsObject.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		} finally {
			disposeAll(disposables);
		}
	}

	/**
	 * Presents the user with a UI that allows them to change the export
	 * settings that are used when exporting movies of that type.
	 */
	public boolean changeMovieSettings(String movieType, String oldAtom, java.awt.Frame f, Animation animation, PreferenceManager prefs) {
		boolean result = false;
		Exception error = null;
		Vector disposables = new Vector();
		try {
			QTSession.open();
			// The key is "qtexporter." plus the type, or oldAtom itself when one is given; e.g.
			// movieType "avi" with no oldAtom reads "qtexporter.avi".
			String settingsKey = "qtexporter." + movieType;
			if (oldAtom != null) {
				settingsKey = oldAtom;
			}
			// Whether anything changed is found by comparing the stored preference before and
			// after getMovieExporter runs with its flag set to true; only the preference reveals
			// the outcome here.
			String oldValue = prefs.getString(settingsKey, null);
			MovieExporter settingsObject = MiscQT.getMovieExporter(movieType, oldAtom, true, disposables, prefs);
			String curValue = prefs.getString(settingsKey, null);
			if (oldValue == null && curValue == null) {
				// Definitely the user hit cancel
				result = false;
			} else if (oldValue != null && curValue != null) {
				// Could be user hit cancel and they pressed OK and
				// changed settings in the last dialog. I should be able to
				// detect that.
				result = !oldValue.equals(curValue);
			} else {
				// User made new settings (oldValue == null), OR
				// User deleted old settings (curValue == null)
				result = true;
			}
			disposables.add(settingsObject);
		} catch (Exception e) {
			// The exception is kept and logged only after disposal and session close; result is
			// still false if getMovieExporter threw.
			error = e;
		} finally {
			disposeAll(disposables);
			QTSession.close();
		}
		if (error != null) {
			ErrorManager.println(error);
		}
		return result;
	}

	/**
	 * Returns a String line describing the video format, and one describing the
	 * audio format.
	 */
	public Object[] getDescription(String movieType, String oldAtom, PreferenceManager prefs) {
		// Returns three slots: video text, audio text, and the exported frame size or null. Both
		// texts stay "Unknown" if any step fails.
		String[] result = new String[] { "Unknown", "Unknown" };
		Object[] ret = new Object[3];
		ret[0] = result[0];
		ret[1] = result[1];
		Vector disposables = new Vector();
		try {
			// The sample movie is read once from the bundled tiny_test.MOV and cached in static
			// fields under the class lock. It is not added to disposables, so it outlives the
			// call.
			synchronized (QTUtils.class) {
			if (sampleMovie == null) {
				sampleFile = FileManager.createTempFile(null, "sample", "MOV", false);
				InputStream in = QTUtils.class.getResource("tiny_test.MOV").openStream();
				MiscIO.readFileFromInputStream(sampleFile, in, -1, "MOV");
				in.close();
				sampleMovie = MiscQT.readMovie(sampleFile);
			}
			}
			String extension = movieType;
			// On Windows, MPG4 and DVC temp files get MP4 and DV extensions; e.g. "mpg4" gives a
			// temp file ending in MP4.
			if (extension.equalsIgnoreCase("MPG4") && OSTricks.usingWindows) {
				extension = "MP4";
			} else if (extension.equalsIgnoreCase("DVC") && OSTricks.usingWindows) {
				extension = "DV";
			}
			File tmp = FileManager.createTempFile(null, "sample", extension, false);
			// All calls share one sample movie, so the export from it is done while holding that
			// movie's lock, and two calls never convert it at the same time.
			synchronized (sampleMovie) {
				MovieExporter settingsObject = MiscQT.getMovieExporter(movieType, oldAtom, false, disposables, prefs);
				MiscQT.convertMovie(MiscQT.getQTFile(tmp, true), sampleMovie, null, settingsObject, "");
			}
			Movie export = MiscQT.readMovie(tmp);
			Dimension d = new Dimension(export.getBounds().getWidth(), export.getBounds().getHeight());
			// The size goes into ret[2] only when the width is not 81 and the height is not 57;
			// e.g. 320×240 yields a Dimension, while 81×240 leaves ret[2] null.
			if (d.width != 81 && d.height != 57)
				ret[2] = d;
			getDescription(export, result);
			ret[0] = result[0];
			ret[1] = result[1];
			disposables.add(export);
		} catch (Exception e) {
			ErrorManager.println(e);
		} finally {
			disposeAll(disposables);
		}
		return ret;
	}

	/**
	 * Walks tracks 1 through getTrackCount, because QuickTime track indices start at 1. Video text
	 * goes into description[0] and audio text into description[1]. A later track or sample
	 * description overwrites an earlier one. With no sound or music track, the audio text ends as
	 * "None".
	 */
	private void getDescription(Movie m, String[] description) throws QTException {
		boolean noAudioFound = true;
		for (int i = 1; i <= m.getTrackCount(); i++) {
			Track t = m.getTrack(i);
			Media md = t.getMedia();
			int type = md.getHandlerDescription().subType;

			if (type == StdQTConstants.videoMediaType) {
				VideoMedia vidmed = (VideoMedia)md;
				int sdn = vidmed.getSampleDescriptionCount();
				for (int j = 1; j <= sdn; j++) {
					String data = vidmed.getImageDescription(j).getName();
					// When the image description has no name, the codec type name is found by
					// matching its ctype against each entry of a CodecNameList.
					if (data == null || data.equals("")) {
						// voodoo in order to find out the codec that we're
						// using.
						int codecType = vidmed.getImageDescription(1).getCType();
						CodecNameList cnl = new CodecNameList(1);
						int len = cnl.getCount();
						for (int k = 0; k < len; k++) {
							CodecName cn = cnl.getNth(k);
							if (cn.getCType() == codecType) {
								data = cn.getTypeName();
							}
						}
					}
					if (data != null && !data.equals(""))
						description[0] = data;
				}
			} else if (type == StdQTConstants.mpegMediaType) {
				//Should add some MPEG-type descriptions here, if possible
				//Lengths, etc.
				description[0] = "MPEG Video Data";
			} else if (type == StdQTConstants.musicMediaType) {
				//Need to run some info about the music across here
				description[1] = "MIDI Music Data";
				noAudioFound = false;
			} else if (type == StdQTConstants.soundMediaType) {
				noAudioFound = false;
				SoundMedia soumed = (SoundMedia)md;
				int sdn = soumed.getSampleDescriptionCount();
				for (int j = 1; j <= sdn; j++) {
					SoundDescription sd = soumed.getSoundDescription(j);
					// Audio text is built from the format, a channel word and the rate; e.g. 2
					// channels at 44100 Hz end in ", Stereo, 44.1 kHz".
					description[1] = QTSoundInfo.describe(sd) + ", ";
					if (sd.getNumberOfChannels() == 1) {
						description[1] += "Mono, ";
					} else if (sd.getNumberOfChannels() == 2) {
						description[1] += "Stereo, ";
					} else
						description[1] += sd.getNumberOfChannels() + " Channels, ";

					// Dividing by 1000.0f keeps the fraction: 22050 becomes 22.05.
					float sampleRate = sd.getSampleRate() / 1000.0f;
					description[1] += sampleRate + " kHz";
				}
			}//if(type == StdQTConstants.soundMediaType)
			// Generic media is checked apart from the handler subtype. The MPEG-1 and MPEG-2 OS
			// types override description[0]; any other type is only printed to stderr.
			if (md instanceof GenericMedia) {
				GenericMedia gm = (GenericMedia)md;
				int med_type = gm.getMediaType();
				if (med_type == quicktime.util.QTUtils.toOSType("m1v")) {
					description[0] = "MPEG-1 Video";
				} else if (med_type == quicktime.util.QTUtils.toOSType("m2s")) {
					description[0] = "MPEG-2 Video";
				} else {
					System.err.println("Unrecognized Type: \"" + quicktime.util.QTUtils.fromOSType(med_type) + "\"");
				}
			}

		}

		if (noAudioFound)
			description[1] = "None";
	}

	/**
	 * Exports the movie, reporting the status to the specified monitor.
	 */
	public File exportMovie(Animation animation, FeedbackMonitor feedbackMonitor, String type, String oldAtom, boolean showSettings, File finalFile, PreferenceManager prefs) {
		// Returns the written file, or finalFile when the user cancels during the work. It throws
		// a RuntimeException with a readable message on failure, and throws UserCancelledException
		// at the MIDI prompt when there is no monitor.
		Vector disposables = new Vector();
		QTFile finalQTFile = null;
		File destination = null;
		type = type.toLowerCase();
		Exception error = null;
		// A descriptor for a file type that cannot have MIDI in it.
		String failureType = null;

		// Any audio track holding "music" data sets failureType. It fills in the warning text and
		// later triggers the pass that re-adds music tracks for mov.
		for (int i = 0; i < animation.getAudioTrackCount(); i++) {
			if (animation.getAudioTrack(i).containsDataType("music")) {
				failureType = type.toUpperCase();
				break;
			}
		}
		// If this is a disallowed midi file
		if (failureType != null && !type.equalsIgnoreCase("mov")) {
			Frame f = null;
			if (feedbackMonitor != null && feedbackMonitor instanceof FeedbackPanel && ((FeedbackPanel)feedbackMonitor).getParent() instanceof Frame) {
				f = (Frame)((FeedbackPanel)feedbackMonitor).getParent();
			}
			int result = MessageDialog.showQuestionDialog(f, Strings.getDefaultStrings().get("QTUtils.MIDIMessage", failureType), 1, 
				Strings.getDefaultStrings().get("QTUtils.Warning"));
			// Answer 0 cancels, through the monitor or by throwing. Answer 2 switches to mov. Any
			// other answer keeps the requested type.
			if (result == 0) {
				if (feedbackMonitor != null) {
					feedbackMonitor.cancel();
					return finalFile;
				} else
					throw new com.t4l.UserCancelledException();
			} else if (result == 2) {
				type = "mov";
				if (finalFile != null) {
				// The suffix is replaced by ".mov", adding " 2", " 3" and so on until the name is
				// free; e.g. "clip.avi" with "clip.mov" taken becomes "clip 2.mov". A path with no
				// suffix is kept, and any file already there is deleted.
				String newDest = finalFile.getAbsolutePath();
				String suffix = MiscIO.getSuffix(newDest);
				if (suffix != null && suffix.length() != 0) {
					newDest = newDest.substring(0, newDest.length() - suffix.length() - 1);
					File newFile = new File(newDest + ".mov");
					// If the new file has been taken, change its name
					if (newFile.exists()) {
						int newFileNumber = 2;
						while (newFile.exists()) {
							newFile = new File(newDest + " " + (newFileNumber++) + ".mov");
						}
					}
					finalFile = newFile;
				} else {
					finalFile.delete();
				}
				}
			}
		}

		try {
			QTSession.open();
			// Either use this chosen location, or choose a new one.
			if (finalFile == null) {
				finalFile = MiscFileDialog.saveFileDialog(null, null, animation.getName(), type);
			}
			if (finalFile == null) {
				if (feedbackMonitor != null)
					feedbackMonitor.cancel();
				throw new UserCancelledException();
			}
			// If we are allowed to delete the old one, do so.
			if (finalFile.exists()) {
				finalFile.delete();
			}
			MovieExporter settingsObject = null;
			// No exporter is made only for BEST_MOVIE with type mov; settingsObject then stays
			// null and the flatten branch below is used.
			if (oldAtom == null || !type.equals("mov") || !oldAtom.equals(BEST_MOVIE)) {
				settingsObject = MiscQT.getMovieExporter(type, oldAtom, false, disposables, prefs);
			}
			// The movie is assembled in a temp file first; the final file is created only once the
			// video and audio tracks are in place.
			destination = FileManager.createTempFile(null, "movie", null, true);
			QTFile qtf = MiscQT.getQTFile(destination, true);
			Movie theMovie = Movie.createMovieFile(qtf, StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateMovie);
			QTVideoData.addVideoTrack(theMovie, animation, feedbackMonitor, disposables);

			if (feedbackMonitor != null) {
				if (animation.getAudioFiles().length != 0) {
					feedbackMonitor.setNote(Strings.getDefaultStrings().get("QTUtils.StepMessageAudio"));
				} else {
					feedbackMonitor.setNote(Strings.getDefaultStrings().get("QTUtils.StepProcessing"));
				}
				feedbackMonitor.setIndeterminate(true);
			}

			// On Windows, add a silent audio track to the movie
			if (OSTricks.usingWindows && silentWavEntry != null) {
				QTSoundData.addAudioEntryToMovie(silentWavEntry, theMovie, true, null);
			}

			for (int i = 0; i < animation.getAudioTrackCount(); i++) {
				QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(i), theMovie, true, null);
			}
			if (feedbackMonitor != null)
				feedbackMonitor.setNote(Strings.getDefaultStrings().get("MiscQT.StepMessageConverting"));

			boolean noException = false;
			// Repeats until the final file can be created. With a monitor, each failure shows a
			// warning and lets the user pick a new location; cancelling or choosing nothing throws
			// UserCancelledException. Without a monitor the exception is rethrown, after two
			// QuickTime error codes have been replaced by readable messages.
			while (!noException) {
				finalQTFile = MiscQT.getQTFile(finalFile, false);
				theMovie.setActive(true);
				try {
					finalQTFile.createMovieFile(StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile
						| StdQTConstants.createMovieFileDontCreateMovie);
					noException = true;
				} catch (Exception e) {
					ErrorManager.println(e);
					if (e instanceof QTException) {
						QTException qte = (QTException)e;
						if (qte.errorCode() == -61) {
							e = new RuntimeException("An error occurred while trying to write to the file: " + finalQTFile + ".  I don't have " + "permission to access that file/location.  Please try saving in a different location.");
						} else if (qte.errorCode() == -47) {
							e = new RuntimeException("An error occurred while trying to write to the file:\n" + finalQTFile.getAbsolutePath() + "\n" + "The file is busy.  If you have this file open in another application, please close it and try to export again.");
						}
					} else {
						System.err.println("** QT encountered the above error when trying to create the file: " + finalQTFile + ":");
						System.err.println("Exists: " + finalQTFile.exists());
						System.err.println("Absolute Path: " + finalQTFile.getAbsolutePath());
					}
					if (feedbackMonitor != null) {
						String note = Strings.getDefaultStrings().get("QTUtils.CopyToFinalDestinationError1") + finalFile.getName() + Strings.getDefaultStrings().get("QTUtils.CopyToFinalDestinationError2");
						finalFile = null;
						int result = MessageDialog.showWarningDialog(null, note, MessageDialog.CANCEL_OK_OPTIONS);
						if (result == 1) {
							final File[] f = new File[1];
							final String finalFileType = type;
							MiscAWT.runInEventDispatchThread(true, new Runnable() {

								public void run() {
									f[0] = MiscFileDialog.saveFileDialog(null, null, Strings.getDefaultStrings().get("SaveMovieAs"), animation.getName(), finalFileType);
								}

							});
							finalFile = f[0];
						}
						if (finalFile == null)
							throw new UserCancelledException();
					} else
						throw e;
				}
			}
			// BEST_MOVIE flattens directly. Otherwise convertMovie runs with the exporter, and a
			// monitor cancelled during conversion becomes a UserCancelledException.
			if (oldAtom != null && oldAtom.equals(BEST_MOVIE) && type.toLowerCase().equals("mov")) {
				theMovie.flatten(0, finalQTFile, StdQTConstants.kMoviePlayer, -1, 0x80000000, -1, finalQTFile.getName());
			} else {
				MiscQT.convertMovie(finalQTFile, theMovie, feedbackMonitor, settingsObject, null);

				if (feedbackMonitor != null) {
					if (feedbackMonitor.isCancelled()) {
						throw new UserCancelledException();
					}

				}
			}
			theMovie.setActive(false);

			disposables.add(theMovie);
			if (settingsObject != null)
				disposables.add(settingsObject);

			// For mov with music audio, the export is renamed to a temp "muted" file and reopened.
			// The audio tracks are added again with the "music" data type, and the result is
			// flattened back to the original path before the temp file is deleted.
			if (failureType != null && type.equalsIgnoreCase("mov")) {
				// Re-open the exported movie, add the audio tracks as music
				// tracks and flatten it back into the destination.
				QTFile origFile = new QTFile(finalQTFile);
				File newName = FileManager.createTempFile(null, "muted", "mov", true);
				newName.delete();
				origFile.renameTo(newName);
				QTFile spec = MiscQT.getQTFile(newName, true);
				OpenMovieFile openFile = OpenMovieFile.asRead(spec);
				theMovie = Movie.fromFile(openFile);
				for (int i = 0; i < animation.getAudioTrackCount(); i++) {
					QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(i), theMovie, true, "music");
				}
				finalQTFile.createNewFile();
				theMovie.flatten(0, finalQTFile, StdQTConstants.kMoviePlayer, -1, 0x80000000, -1, finalQTFile.getName());
				newName.delete();
				openFile.close();
				disposables.add(openFile);
				disposables.add(theMovie);
			}
		} catch (Exception e) {
			// If we didn't fail because of user cancellation...
			if (feedbackMonitor == null || !feedbackMonitor.isDone()) {
				if (!(e instanceof com.t4l.UserCancelledException)) {
					error = e;
				}
			}
			//If we did fail, delete the destination if it exists.
			try {
				finalQTFile.delete();
			} catch (Exception e2) {
			}
		} finally {
			// Disposal failures are logged with the object's class name and do not stop the
			// remaining disposals; the session is closed last.
			for (int i = 0; i < disposables.size(); i++) {
				try {
					((QTObject)disposables.get(i)).disposeQTObject();
				} catch (QTException e) {
					System.err.println("The following exception occurred while " + "trying to dispose a \"" + disposables.get(i).getClass().getName() + "\" object:");
					ErrorManager.println(e);
				}
			}
			QTSession.close();
		}
		// On error, the destination is deleted and QuickTime error codes are turned into localized
		// text, with one code getting its own string. The monitor is then cancelled and a
		// RuntimeException carrying that text is thrown.
		if (error == null) {
			return finalFile;
		} else {
			try {
				if (finalFile != null && finalFile.exists()) {
					finalFile.delete();
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}
			ErrorManager.println(error);
			String msg = error.getLocalizedMessage();
			if (error instanceof QTException) {
				QTException ex = (QTException)error;
				if (ex.errorCode() == -2009) {
					msg = Strings.getDefaultStrings().get("QTUtils.Error2009");
				} else {
					msg = Strings.getDefaultStrings().get("QTUtils.Error", QTException.errorCodeToString(ex.errorCode()), ex.errorCode());
				}
			}
			if (feedbackMonitor != null) {
				feedbackMonitor.cancel();
			}
			throw new RuntimeException(msg);
		}
	}
	/**
	 * Loaded once at class initialization, only on Windows, from the bundled silence.wav; if that
	 * fails it stays null and exportMovie adds no silent track.
	 */
	public static AudioEntry silentWavEntry = null;
	static {
		try {
			if (OSTricks.usingWindows) {
				InputStream silentStream = QTUtils.class.getResource("silence.wav").openStream();
				File silent = MiscIO.readFileFromInputStream(null, silentStream, -1, "WAV");
				silentStream.close();
				silentWavEntry = new AudioEntry(silent);
			}
		} catch (Exception e) {
			silentWavEntry = null;
			System.err.println("Could not create silent WAV for QT Export");
		}
	}
	//Sample data
	static File sampleFile;

	static Movie sampleMovie;
}
