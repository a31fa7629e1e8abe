package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

/**
 * Writes animations as movies of one or more types.
 */
public interface AnimationExporter {

	/**
	 * The movie types, as file suffixes, that this exporter writes.
	 */
	public String[] getMovieTypes();

	/**
	 * Describes the settings a type is written with: the video description, the audio description
	 * and the fixed movie size (a Dimension), or null when the size follows the animation.
	 */
	public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs);

	/**
	 * Whether the user may change the settings of this type.
	 */
	public boolean isMovieTypeEditable(String fileType);

	/**
	 * Lets the user change the settings of this type. Returns true when they were changed.
	 */
	public boolean editMovieType(String fileType, JFrame host, Animation animation, PreferenceManager prefs);

	/**
	 * Writes the animation to dest with the named settings, or the user's settings when settings
	 * is null. Returns the file written, or null when nothing was written.
	 */
	public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor, File dest, PreferenceManager prefs);
}
