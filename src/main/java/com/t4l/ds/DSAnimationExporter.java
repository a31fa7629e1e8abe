/*
 * Implements the AnimationExporter interface without offering any movie type: the type list and
 * type descriptions come back null, no type counts as editable, editing always returns false, and
 * exportMovie returns null without touching the animation, feedback monitor, target file or export
 * settings.
 */
package com.t4l.ds;

import com.t4l.animation.Animation;
import com.t4l.animation.export.AnimationExporter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

public class DSAnimationExporter implements AnimationExporter {

    public String[] getMovieTypes() {
        return null;
    }

    public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
        return null;
    }

    public boolean isMovieTypeEditable(String fileType) {
        return false;
    }

    public boolean editMovieType(
            String fileType,
            JFrame frame,
            Animation animation,
            PreferenceManager prefs) {
        return false;
    }

    public File exportMovie(
            Animation animation,
            String fileType,
            FeedbackMonitor feedbackMonitor,
            File file,
            PreferenceManager exportSettings) {
        return null;
    }
}
