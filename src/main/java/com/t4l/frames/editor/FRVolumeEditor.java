/*
 * Edits volume through a single labeled slider over 0..1. User moves call setVolume, and
 * updatePanel copies the editor's volume into the slider, with a counter keeping those
 * programmatic writes from being sent back.
 */
package com.t4l.frames.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.VolumeEditor;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRVolumeEditor extends VolumeEditor {

  static class SimplePanel extends JPanel {
    /**
     * A counter rather than a flag: nested updatePanel calls keep the guard raised until the
     * outermost one finishes, and the finally block lowers it even if setting the slider throws.
     */
    int adjusting ;
    JLabel label ;
    FloatSlider slider ;
    ChangeListener sliderListener ;
    final FRVolumeEditor editor ;

    public SimplePanel(FRVolumeEditor editor) {
      super(new GridBagLayout()) ;
      this.editor = editor ;
      label = new JLabel(Strings.getDefaultStrings().get("AUDIO_VOLUME")) ;

      slider = new FloatSlider(0f,1f) ;
      sliderListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          if(adjusting != 0) return ;
          // Only user moves reach this point; updatePanel's own writes
          // are skipped.
          editor.setVolume(slider.getFloat()) ;
        }
      } ;
      GridBagConstraints c = new GridBagConstraints() ;
      c.gridx = 0;
      c.gridy = 0;
      c.fill = GridBagConstraints.NONE ;
      c.weightx = 0 ;
      add(label,c) ;
      c.gridx++ ;
      c.weightx = 1 ;
      c.fill = GridBagConstraints.HORIZONTAL ;
      add(slider,c) ;
      slider.addChangeListener(sliderListener) ;
      label.setFont(preferedFont) ;
      slider.setToolTipText(Strings.getDefaultStrings().get("AUDIO_VOLUME_TIP")) ;
    }

    public void updatePanel() {
      adjusting++ ;
      try {
        slider.setFloatValueSafely(editor.getVolume()) ;
      } finally {
        adjusting--;
      }
    }
  }

  /**
   * Built during field initialization, which runs after super(f) and before the rest of the
   * constructor.
   */
  SimplePanel simplePanel = new SimplePanel(this) ;

  public FRVolumeEditor(ApplicationFrame f) {
    super(f) ;
  }

  public JPanel getPanel() {
    return simplePanel ;
  }

  public void updatePanel() {
    simplePanel.updatePanel() ;
  }
}
