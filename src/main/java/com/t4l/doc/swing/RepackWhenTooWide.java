package com.t4l.doc.swing;

import com.t4l.error.ErrorManager;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class RepackWhenTooWide extends ComponentAdapter {
  final ApplicationFrame frame;
  RepackWhenTooWide(ApplicationFrame frame){
    this.frame = frame;
  }

  /**
   * Widths above 2000 are reported and the frame is packed back to its preferred size.
   */
  public void componentResized(ComponentEvent e) {
    int frameWidth = frame.getBounds().width;
    //Report and repack the frame if it grows wider than 2000 pixels.
    if (frameWidth > 2000) {
      System.err.println("Window width exceeds 2000 pixels: "+frameWidth);
      // The message also goes to stderr above, so it is printed on every oversize resize, not only
      // once.
      ErrorManager.printOnce(new IllegalArgumentException("Window width exceeds 2000 pixels: "+frameWidth));
      //Pack the application frame
      frame.pack();
    }
  }
}
