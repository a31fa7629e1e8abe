/*
 * Exports and imports movies through dsj. The constructor refuses to build unless DSMiddleMan
 * reports the library working. exportMovie paints each animation frame into an image, draws it
 * onto the source graph's drawing surface, and submits it enough times to cover its time span at
 * the graph's frame rate. Audio entries are then added as file filters at their start times.
 * getFrameImporter logs construction failures and returns null instead.
 */
package com.t4l.ds;

import com.t4l.animation.Animation;
import com.t4l.animation.DummyAnimation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.JavaSourceFilter;
import de.rennotro.dsj.JavaSourceGraph;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class DSMovieToolkit implements MovieToolkit {

    public DSMovieToolkit() {
        if (!DSMiddleMan.isDSJavaWorking()) {
            throw new RuntimeException("DSMovieToolkit: This MovieToolkit could not be constructed.");
        }
    }

    public boolean changeMovieSettings(String type, String key, Frame owner, Animation animation, PreferenceManager pm) {
        // Not implemented.
        return false;
    }

    public File exportMovie(Animation animation, FeedbackMonitor progressFeedback, String type, String key, boolean showItem, File cacheFile, PreferenceManager pm) {
        // Events from the graph are ignored; the listener exists only because
        // createJavaSourceGraph takes one.
        PropertyChangeListener pcl = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
            }
        };
        DSFilterInfo fileInfo = DSFilterInfo.createFileInfo(cacheFile.getAbsolutePath());
        fileInfo.setPreferredFormat(-2);
        // For example, 48 frames over a length of 2 gives 24.
        float framerate = (float) (animation.getFrameCount() / animation.getLength());
        int timeScale = animation.getPreferredTimeScale();
        JavaSourceGraph sourceGraph = DSGraph.createJavaSourceGraph(
                4, 1, 
                animation.getWidth(), animation.getHeight(), framerate, 
                cacheFile.getAbsolutePath(), fileInfo, true, pcl);
        // The graph's own rate drives the frame counts below, since it can differ from the
        // requested one.
        float fps = sourceGraph.getFrameRate();

        // Running start time of the current frame, in the animation's preferred time-scale units.
        int curTime = 0;
        Graphics2D g2 = (Graphics2D) sourceGraph.getDrawingSurface();
        // One ARGB image is reused for every frame.
        BufferedImage frameImage = new BufferedImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < animation.getFrameCount(); i++) {
            int frameLength = animation.getFrameLength(i, timeScale);
            // The rounded end minus the rounded start keeps rounding error from building up. For
            // example, with fps 24 and time scale 600, a frame of length 35 gives round(1.4) - 0 =
            // 1, and the next gives round(2.8) - 1 = 2. A count of 0 means the frame is never
            // submitted.
            int frameTimeCount = Math.round((curTime + frameLength) * fps / timeScale) - Math.round(curTime * fps / timeScale);
            System.err.println("Frame: " + i + " of " + animation.getFrameCount() + " (" + frameLength + ")");
            Graphics2D gInput = frameImage.createGraphics();
            animation.paint(gInput, i);
            gInput.dispose();
            // The painted frame image is drawn into the graph's own drawing surface.
            g2 = (Graphics2D) sourceGraph.getDrawingSurface();
            g2.drawImage(frameImage, 0, 0, null);
            // Each frame is submitted once per output frame that falls within its time span,
            // with one step per submission, so longer frames repeat.
            for (int f = 0; f < frameTimeCount; f++) {
                sourceGraph.submitFrame();
                sourceGraph.step(1);
            }
            curTime += frameLength;
        }
        frameImage.flush();
        for (int i = 0; i < animation.getAudioTrackCount(); i++) {
            AudioTrack track = animation.getAudioTrack(i);
            for (int entryIndex = 0; entryIndex < track.getAudioEntryCount(); entryIndex++) {
                // Only entries with a positive duration are added. The graph time is set to the
                // entry's start time, in whole milliseconds.
                if (track.getAudioEntry(entryIndex).getDuration() > 0) {
                    AudioEntry entry = track.getAudioEntry(entryIndex);
                    DSFilterInfo fi = DSFilterInfo.createFileInfo(entry.getFile().getAbsolutePath());
                    sourceGraph.setTimeValue((int) (entry.getStartTime() * 1000));
                    sourceGraph.addFilterToGraph(fi);
                }
            }
        }
        // Stopping and disposing the graph finishes the export. The method returns null, not the
        // file.
        sourceGraph.stop();
        sourceGraph.dispose();
        return null;
    }

    public FrameImporter getFrameImporter(File file) {
        FrameImporter frameImporter = null;
        try {
            frameImporter = new DSFrameImporter(file);
        } catch (Exception ex) {
            ErrorManager.println(ex);
        }
        return frameImporter;
    }

    public String[] getReadableFileTypes() {
        return new String[]{
            "wmv",
            "asf",
            "flv",
            "avi",
            "mp4",
            "mpg",
            "mpeg",
            "divx",
            "dv",
            "3gp",};
    }

    public String[] getWriteableFileTypes() {
        // Returns null rather than an empty array.
        return null;
    }

    /** Cleans up any internal data, ie closing files, etc. */
    public void shutdown() {
    }

    /**
     * Exports a dummy animation to test.avi.
     */
    public static void main(String[] args) {
        // A null monitor and null preferences are fine because exportMovie does not read them.
        Animation animation = new DummyAnimation();
        MovieToolkit toolkit = new DSMovieToolkit();
        toolkit.exportMovie(animation, null, "avi", "", false, new File("test.avi"), null);
        System.exit(0);
    }
}
