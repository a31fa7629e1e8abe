/*
 * Saves the frame's selected document as a template on a background thread. It first sets a
 * 300x300 large-preview size on the first page. It then records the current saved file as the last
 * saved one, marks the editor as a template and clears its saved file before saving. The saved
 * file is put back afterwards, whether the save succeeds, is cancelled or fails.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Dimension;
import java.io.File;

final class SaveTemplateThread extends Thread {

    SaveTemplateThread(WebBlenderFrame blender) {
        this.blender = blender;
    }

    public void run() {
        try {
            VisualCanvasGroup vcg = blender.getGroup();
            // getCanvas(0) means the group must hold at least one page; any exception from here on
            // is caught and printed below.
            VisualCanvas vc = vcg.getCanvas(0);
            vc.setTransientValue("export.large.preview", new Dimension(300, 300));
            WebBlenderFrame.WebBlenderFileDocumentEditor docEditor = (WebBlenderFrame.WebBlenderFileDocumentEditor)blender.documentManager.getSelectedDocumentEditor();
            File prevSavedFile = docEditor.getSavedFile();
            docEditor.setLastSavedFile(prevSavedFile);
            docEditor.setTemplate(true);
            docEditor.setSavedFile(null);
            try {
                // Cancelling the save is ignored. Other exceptions reach the outer catch and are
                // printed, after the finally block has restored the saved file.
                docEditor.saveFile(Tech4Learning.WEBBLENDER_TEMPLATE);
            } catch (UserCancelledException e) {
            } finally {
              docEditor.setSavedFile(prevSavedFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final WebBlenderFrame blender;
}
