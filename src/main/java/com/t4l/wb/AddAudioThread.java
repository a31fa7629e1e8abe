/*
 * Downloads the audio at a URL into a temporary file on a background thread, wraps it in a
 * non-looping AudioEntry and applies it to the frame's current canvas through a SetAudio action
 * run by the document editor's action manager. A feedback monitor shows the download and is
 * finished on every path. Cancelling the monitor, or any failure, prints the stack trace and skips
 * the action. The page's name for the sound comes from the URL's file name. A non-null name
 * argument replaces it, and a "name" left in the shared drag table replaces both.
 */
package com.t4l.wb;

import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.ds.DSMiddleMan;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetAudio;

import java.io.File;
import java.net.URL;

final class AddAudioThread extends Thread {private final URL url;private final String name;WebBlenderFrame outer;AddAudioThread(WebBlenderFrame frame, URL url, String name){this.outer = frame;this.url = url;this.name = name;}

    public void run() {
        String address = this.url.toString();
        // Takes the text after the last slash, so ".../clips/intro.wav" gives "intro.wav". With no
        // slash, lastIndexOf returns -1 and the whole address is kept.
        String fileName = address.substring(address.lastIndexOf("/") + 1);
        FeedbackMonitor monitor = this.outer.showFeedbackMonitor(0.0F, "Reading File: " + fileName, "Reading File");
        try
        {
            // The type is read from the URL before the file name is replaced, so the temp file
            // keeps the source's type even when the name comes from elsewhere.
            String type = MiscIO.getFileType(this.url, true);
            fileName = MiscIO.getFileNameWithoutSuffix(fileName);
            if (this.name != null) {
                fileName = this.name;
            }
            File file = FileManager.createTempFile(null, fileName, type, true);
            MiscIO.downloadURL(this.url, file, monitor);
            // Cancellation is only checked once the download call has returned.
            if (monitor.isCancelled()) {
                throw new UserCancelledException();
            }
            String dragName = (String)VisualMember.DRAG_HASHTABLE.get("name");
            // The table is cleared whether or not it held a name, so one drag's name is never
            // reused by the next.
            VisualMember.DRAG_HASHTABLE.clear();
            if (dragName != null) {
                fileName = dragName;
            }
            AudioEntry entry;
            // When either the QuickTime or the DirectShow bridge works, the three-argument
            // constructor is used; otherwise the four-argument one, with an extra 0.0.
            if ((QTMiddleMan.isQTJavaWorking()) || (DSMiddleMan.isDSJavaWorking())) {
                entry = new AudioEntry(0.0D, file, fileName);
            }
            else {
                entry = new AudioEntry(0.0D, file, fileName, 0.0D);
            }
            entry.setLooping(false);
            entry.setName(fileName);
            // The monitor is finished before the action runs, so it is closed while the audio is
            // applied; the finally block finishes it again.
            monitor.finish();
            SetAudio action = new SetAudio(null, new Object[] { this.outer.getCanvas() }, null, entry, null);
            this.outer.getDocumentEditor().getActionManager().perform(action);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            monitor.finish();
        }
    }
}
