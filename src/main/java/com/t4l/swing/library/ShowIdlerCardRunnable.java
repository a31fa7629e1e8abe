/*
 * Switches the connection panel's card layout to the "idler" card and starts its idler;
 * ShowMessageCardRunnable reverses this.
 */
package com.t4l.swing.library;

import java.awt.CardLayout;

final class ShowIdlerCardRunnable implements Runnable {
    final LibraryPanel.ConnectionPanel panel;
    ShowIdlerCardRunnable(LibraryPanel.ConnectionPanel panel)
    {
      this.panel = panel;
    }
    public void run()
    {
          CardLayout cl = (CardLayout)(panel.getLayout());
          cl.show(panel, "idler");
          panel.idler.start();
  
    }
  }
