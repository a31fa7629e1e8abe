package com.t4l.swing.library;

import java.awt.CardLayout;

final class LibraryPanel$5 implements Runnable {
    final LibraryPanel.ConnectionPanel panel;
    LibraryPanel$5(LibraryPanel.ConnectionPanel panel)
    {
      this.panel = panel;
    }
    public void run()
    {
          CardLayout cl = (CardLayout)(panel.getLayout());
          // Shows the "idler" card and starts idler. The "con" card runnable undoes both.
          cl.show(panel, "idler");
          panel.idler.start();
  
    }
  }
