/*
 * Handles activation of the application frame by recording the time in
 * ApplicationFrame.lastWindowActivated. On a Mac it first toggles each top-level menu's enabled
 * state off and back on. Once the frame has closed, it asks ActionManager to clean memory.
 */
package com.t4l.doc.swing;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

final class FrameActivationListener extends WindowAdapter {
  final ApplicationFrame frame;
  FrameActivationListener(ApplicationFrame frame){
    this.frame = frame;
  }

  public void windowActivated(WindowEvent e) {
    if(OSTricks.usingMac){
      JMenuBar menuBar = frame.getJMenuBar();
      for(int i = 0; i < menuBar.getMenuCount(); i++){
         JMenu menu = menuBar.getMenu(i);
         //Toggle the enabled state twice, leaving it unchanged.
         menu.setEnabled(!menu.isEnabled());
         menu.setEnabled(!menu.isEnabled());
      }
    }
    // The timestamp is recorded on every platform, not only on a Mac.
    ApplicationFrame.lastWindowActivated = System.currentTimeMillis();
  }

  public void windowClosed(WindowEvent e) {
    ActionManager.cleanMemory();
  }
}
