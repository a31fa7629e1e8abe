/*
 * Shows a non-modal dialog that acts like a modal one. While the dialog is visible, an
 * ApplicationFrame owner is blocked with the default cursor and its menu bar is disabled. A
 * listener on the owner also sends focus back to the dialog whenever the owner is activated.
 * setVisible, show and hide each apply or undo these steps. Each returns early when the visibility
 * already matches, so the owner is never blocked or unblocked twice.
 */
package com.t4l.doc.swing;

import com.t4l.error.ErrorManager;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

public class FakeModalDialog extends JDialog {

  /**
   * @throws HeadlessException
   */
  public FakeModalDialog(Frame owner) throws HeadlessException {
    super(owner, false);
    initialize(owner);
  }

  /**
   * @param title
   * @throws HeadlessException
   */
  public FakeModalDialog(Frame owner, String title) throws HeadlessException {
    super(owner, title, false);
    initialize(owner);
  }

  private void initialize(Frame owner){
    // An owner that is not an ApplicationFrame, including null, only logs a one-time warning with
    // its class name. Such an owner is never blocked.
    if (!(owner instanceof com.t4l.doc.swing.ApplicationFrame)) {
      String className = null;
      if (owner != null) {
        className = owner.getClass().getName();
      }
      ErrorManager.printOnce("Warning: the FakeModalDialog class is designed to work with the ApplicationFrame.  It was instead attached to a " +
                             className);
    }

    frame = owner;
  }
  Cursor defaultCursor = Cursor.getDefaultCursor();
  Frame frame;

  /**
   * The same instance is added on show and removed on hide, so the removal finds the listener that
   * was added.
   */
  WindowListener puller = new WindowAdapter() {
    public void windowActivated(WindowEvent e) {
      FakeModalDialog.this.requestFocus();
    }
  };

  /**
   * Showing skips this class's show() and calls super.show() directly, because blocking and adding
   * the listener were already done above.
   */
  public void setVisible(boolean b) {
    if (b == isVisible())
      return;

    if (b) {
      if (frame instanceof ApplicationFrame) {
        ( (ApplicationFrame) frame).block(defaultCursor);
        ( (ApplicationFrame) frame).getJMenuBar().setEnabled(false);
      }
      if (frame != null)
        frame.addWindowListener(puller);
    }
    else {
      if (frame instanceof ApplicationFrame) {
        ( (ApplicationFrame) frame).unBlock();
        ( (ApplicationFrame) frame).getJMenuBar().setEnabled(true);
      }
      if (frame != null)
        frame.removeWindowListener(puller);
    }
    // hide(), not super.hide(), so a subclass's hide() (VCSSDialog's) still runs.
    if (b)
      super.show();
    else
      hide();
  }

  public void show() {
    if (isVisible())
      return;

    if (frame instanceof ApplicationFrame) {
      ( (ApplicationFrame) frame).block(defaultCursor);
      ( (ApplicationFrame) frame).getJMenuBar().setEnabled(false);
    }
    if (frame != null)
      frame.addWindowListener(puller);
    super.show();
  }

  public void hide() {
    if (!isVisible())
      return;

    if (frame instanceof ApplicationFrame) {
      ( (ApplicationFrame) frame).unBlock();
      ( (ApplicationFrame) frame).getJMenuBar().setEnabled(true);
    }
    if (frame != null)
      frame.removeWindowListener(puller);
    super.hide();
  }
}
