/*
 * On each change event, copies the Debugger's repaint mask flag into the panel's testingRepaint
 * field. The panel is shown only while that flag is set.
 */
package com.t4l.doc.swing;

import com.t4l.debug.Debugger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class RepaintPanelDebuggerListener implements ChangeListener {
  final ApplicationFrame.RepaintPanel panel;
  RepaintPanelDebuggerListener(ApplicationFrame.RepaintPanel panel){
    this.panel = panel;
  }

  public void stateChanged(ChangeEvent e) {
    panel.testingRepaint = Debugger.getMask(Debugger.REPAINT_MASK);
    panel.setVisible(panel.testingRepaint);
  } //End stateChanged method
}
