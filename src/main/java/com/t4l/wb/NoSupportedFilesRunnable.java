/*
 * Shows a dialog, parented to the AddCanvasThread's frame, with the default strings'
 * "NoSupportedFiles" message.
 */
package com.t4l.wb;

import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

final class NoSupportedFilesRunnable implements Runnable {

    NoSupportedFilesRunnable(AddCanvasThread owner) {
        this.owner = owner;
    }

    public void run() {
        MessageDialog.showMessageDialog(owner.blender, Strings.getDefaultStrings().get("NoSupportedFiles"));
    }

    final AddCanvasThread owner;
}
