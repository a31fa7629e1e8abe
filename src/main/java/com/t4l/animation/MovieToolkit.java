package com.t4l.animation;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;

/**
 * A movie library: it reads the frames of the movie types it knows and writes animations as
 * movies.
 */
public interface MovieToolkit {

	/**
	 * Lets the user edit the export settings of a movie type. Returns true when they changed.
	 */
	public boolean changeMovieSettings(String type, String key, Frame owner, Animation animation, PreferenceManager pm);

	/**
	 * Writes the animation as a movie of the given type, with the settings stored under key.
	 */
	public File exportMovie(Animation animation, FeedbackMonitor progressFeedback, String type, String key, boolean showSettings, File dest, PreferenceManager pm);

	/**
	 * Returns an importer for the file, or null when this toolkit cannot read it.
	 */
	public FrameImporter getFrameImporter(File file);

	/**
	 * The suffixes, without ".", of the movies this toolkit reads.
	 */
	public String[] getReadableFileTypes();

	/**
	 * The suffixes of the movies this toolkit writes.
	 */
	public String[] getWriteableFileTypes();

	/**
	 * Releases whatever the toolkit holds.
	 */
	public void shutdown();
}
