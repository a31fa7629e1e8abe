package com.t4l.doc.swing;

import com.t4l.swing.MessageDialog;

import java.awt.Frame;

/**
 * Shows the document framework's message dialogs.
 */
public class DialogManager {

  /**
   * Shows an error: the message, with the details below it in a scrolling
   * panel when there are any.
   */
  public static void showErrorMsg(Frame owner, String message, String details) {
    if (details == null || details.length() == 0) {
      MessageDialog.showErrorDialog(owner, message);
    } else {
      MessageDialog.showErrorDialog(owner, message, details);
    }
  }
}
