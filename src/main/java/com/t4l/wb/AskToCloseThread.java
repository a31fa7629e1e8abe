/*
 * Asks WindowManager whether the frame's document may be closed. If it may, a CloseProjectRunnable
 * is run on the Swing event thread, this thread waits for it, and any exception from that wait is
 * dropped.
 */
package com.t4l.wb;

import com.t4l.window.WindowManager;

import javax.swing.SwingUtilities;

final class AskToCloseThread extends Thread {
    AskToCloseThread(WebBlenderFrame blender) {
        this.blender = blender;
    }

    public void run() {
        boolean canClose = WindowManager.askToClose(blender.fileDocumentEditor, true, blender.frame);
        if (canClose)
            try {
                SwingUtilities.invokeAndWait(new CloseProjectRunnable(this));
            } catch (Exception e) {
            }
    }

    final WebBlenderFrame blender;
}
