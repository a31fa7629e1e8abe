/*
 * Grows the frame back to a fixed minimum width and height whenever a resize leaves it smaller
 * than either one.
 */
package com.t4l.doc.swing;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ClampToMinimumSize extends ComponentAdapter {
  final ApplicationFrame frame;
  private final int minWidth;
  private final int minHeight;
  ClampToMinimumSize(ApplicationFrame frame, int minWidth, int minHeight){
    this.frame = frame;
    this.minWidth = minWidth;
    this.minHeight = minHeight;
  }

  public void componentResized(ComponentEvent e) {
    // Each side is clamped on its own. With a minimum of 400x300, a 350x500 frame becomes 400x500.
    frame.setSize(frame.getWidth() < minWidth ? minWidth : frame.getWidth(), frame.getHeight() < minHeight ? minHeight : frame.getHeight());
  } //End method
}
