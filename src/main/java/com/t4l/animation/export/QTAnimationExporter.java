/*
 * Exports animations through QuickTime for Java by delegating to QTUtils, offering mov, avi and
 * dv, plus mp4, 3gp and m4v on a Mac. If QTMiddleMan reports QuickTime for Java is missing, the
 * type list is emptied and utils stays null. Each method maps 3GP, MP4 and DV, compared
 * case-insensitively, to 3GPP, MPG4 and DVC before calling QTUtils. Calls use the settings name
 * "user.choice", except that exportMovie uses the caller's settings name when one is given.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTUtils;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

public class QTAnimationExporter implements AnimationExporter {
	private static final String SETTINGS_NAME = "user.choice";

	/**
	 * The field initializer runs before the constructor body, so the constructor can replace the
	 * list with an empty array.
	 */
	String[] movieTypes = createMovieTypes();

	private String[] createMovieTypes() {
		if (OSTricks.usingMac) {
			return new String[] { "mov", "avi", "dv", "mp4", "3gp", "m4v" }; //$NON-NLS-1$
		}
		return new String[] { "mov", "avi", "dv" }; //$NON-NLS-1$
	}

	QTUtils utils;

	public QTAnimationExporter() {
		final boolean success = QTMiddleMan.isQTJavaInstalled();
		if (!success) {
			movieTypes = new String[0];
		} else {
			utils = new QTUtils();
		}
	}

	/**
	 * For example "mp4" becomes "MPG4"; any type not listed, such as "mov", is passed on unchanged
	 * in its original case.
	 */
	public String getAtomData(String type, final PreferenceManager prefs) {
		if (type.toUpperCase().equals("3GP")) { //$NON-NLS-1$
			type = "3GPP"; //$NON-NLS-1$
		}
		if (type.toUpperCase().equals("MP4")) { //$NON-NLS-1$
			type = "MPG4"; //$NON-NLS-1$
		}
		if (type.toUpperCase().equals("DV")) { //$NON-NLS-1$
			type = "DVC"; //$NON-NLS-1$
		}
		return utils.getAtomData(type, SETTINGS_NAME, prefs);
	}

	public boolean isMovieTypeEditable(final String type) {
		// Only m4v, in any case, is reported as not editable.
		if (type.equalsIgnoreCase("m4v")) { //$NON-NLS-1$
			return false;
		}
		return true;
	}

	public boolean editMovieType(String type, final JFrame host, final Animation animation, final PreferenceManager prefs) {
		if (type.toUpperCase().equals("3GP")) { //$NON-NLS-1$
			type = "3GPP"; //$NON-NLS-1$
		}
		if (type.toUpperCase().equals("MP4")) { //$NON-NLS-1$
			type = "MPG4"; //$NON-NLS-1$
		}
		if (type.toUpperCase().equals("DV")) { //$NON-NLS-1$
			type = "DVC"; //$NON-NLS-1$
		}
		return utils.changeMovieSettings(type, SETTINGS_NAME, host, animation, prefs);
	}

	public Object[] getMovieTypeDescription(String fileType, final PreferenceManager prefs) {
		if (fileType.toUpperCase().equals("3GP")) { //$NON-NLS-1$
			fileType = "3GPP"; //$NON-NLS-1$
		}
		if (fileType.toUpperCase().equals("MP4")) { //$NON-NLS-1$
			fileType = "MPG4"; //$NON-NLS-1$
		}
		if (fileType.toUpperCase().equals("DV")) { //$NON-NLS-1$
			fileType = "DVC"; //$NON-NLS-1$
		}
		return utils.getDescription(fileType, SETTINGS_NAME, prefs);
	}

	public String[] getMovieTypes() {
		return movieTypes;
	}

	public File exportMovie(final Animation animation, final String settings, final FeedbackMonitor monitor, final File dest, final PreferenceManager prefs) {
		try {
			// The QuickTime type code comes from dest's suffix, so "clip.3gp" is exported as 3GPP.
			String suffix = MiscIO.getSuffix(dest);
			if (suffix.toUpperCase().equals("3GP")) { //$NON-NLS-1$
				suffix = "3GPP"; //$NON-NLS-1$
			}
			if (suffix.toUpperCase().equals("MP4")) { //$NON-NLS-1$
				suffix = "MPG4"; //$NON-NLS-1$
			}
			if (suffix.toUpperCase().equals("DV")) { //$NON-NLS-1$
				suffix = "DVC"; //$NON-NLS-1$
			}
			final String name;
			// A null settings name falls back to the shared "user.choice" entry.
			if (settings == null) {
				name = SETTINGS_NAME;
			} else {
				name = settings;
			}

			return utils.exportMovie(animation, monitor, suffix, name, false, dest, prefs);
		} catch (final UserCancelledException e) {
			throw e;
		} catch (final Error e) {
			throw e;
		} catch (final Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
}
