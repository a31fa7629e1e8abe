/*
 * Switches the connection panel's card layout to the "con" message card and stops the idler
 * started by ShowIdlerCardRunnable.
 */
package com.t4l.swing.library;

import java.awt.CardLayout;

final class ShowMessageCardRunnable implements Runnable {
    final LibraryPanel.ConnectionPanel panel;
    ShowMessageCardRunnable(LibraryPanel.ConnectionPanel panel)
    {
      this.panel = panel;
    }
    public void run()
    {
        CardLayout cl = (CardLayout)(panel.getLayout());
        cl.show(panel, "con");
        panel.idler.stop();
    }
  }
