/*
 * Shows a save dialog titled by the "saveSiteAs" string, starting from slot 0 of the caller's
 * array, and writes the chosen file back into that slot. The caller can therefore read the result
 * after running this on another thread. The array needs at least one element.
 */
package com.t4l.wb;

import com.t4l.io.MiscFileDialog;
import com.t4l.util.Strings;

import java.io.File;

final class SaveSiteRunnable implements Runnable {
    SaveSiteRunnable(WebBlenderFrame.WebBlenderFileDocumentEditor editor, File destination[], String name, String ext) {
        this.editor = editor;
        this.destination = destination;
        this.name = name;
        this.ext = ext;
    }

    public void run() {
        destination[0] = MiscFileDialog.saveFileDialog(destination[0], editor.frame, Strings.getDefaultStrings().get("saveSiteAs"), name, ext);
    }

    final WebBlenderFrame.WebBlenderFileDocumentEditor editor;
    private final File destination[];
    private final String name;
    private final String ext;
}
