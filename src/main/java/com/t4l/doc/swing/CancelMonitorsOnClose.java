/*
 * Cancels each FeedbackMonitor in the frame's progress bar panel and removes it from the panel
 * when the window starts to close.
 */
package com.t4l.doc.swing;

import com.t4l.swing.FeedbackMonitor;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class CancelMonitorsOnClose extends WindowAdapter {
  final ApplicationFrame frame;
  CancelMonitorsOnClose(ApplicationFrame frame){
    this.frame = frame;
  }

  public void windowClosing(WindowEvent e) {
    for(int i = 0; i < frame.progressBarPanel.getComponentCount(); i++){
      Component c = frame.progressBarPanel.getComponent(i);
      if(c instanceof FeedbackMonitor){
        ((FeedbackMonitor)c).cancel();
        frame.progressBarPanel.remove(c);
        // Removing a component shifts the later ones down one slot, so the index steps back to
        // check the component that now sits at i.
        i--;
      }
    }
  }
}
