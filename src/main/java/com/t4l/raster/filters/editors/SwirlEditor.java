/*
 * Builds a Swing panel with labeled diameter and direction sliders for a Swirl filter and syncs
 * them with it. Slider changes go through one listener that, unless adjustingControls is set,
 * queues a task to copy both values into the filter and call applyFilter. updatePanel loads the
 * filter's values into the sliders with that flag raised so they are not echoed back.
 * setImageFilter accepts only Swirl instances.
 */
package com.t4l.raster.filters.editors;

import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Swirl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class SwirlEditor extends ImageFilterEditor
{
  /**
   * The direction label and tooltip keys feed the slider that drives setAngle.
   */
  String DIAMETER_LABEL_KEY = "Swirl.Diameter";
  String ANGLE_LABEL_KEY = "Swirl.Direction";
  String ANGLE_TIP_KEY = "Swirl.DirectionTip";
  String DIAMETER_TIP_KEY = "Swirl.DiameterTip";
  
  public SwirlEditor(Swirl filter)
  {
    super(filter);
    this.filter = filter;
    simplePanel = new SimplePanel(this);
  }
  
  Swirl filter;
  /**
   * Raised only inside updatePanel, so user-driven slider changes still reach the filter.
   */
  boolean adjustingControls = false;
  
  static class SimplePanel extends JPanel
  {
    
    public void updatePanel()
    { // sync the sliders with the filter while the change listener is blocked
      // Blocks write-back while the sliders are loaded one at a time; otherwise the diameter
      // slider's old value could overwrite the filter's diameter right after the angle is set.
      editor.adjustingControls = true;
      angleSlider.setFloatValue(editor.filter.getAngle());
      diameterSlider.setFloatValue(editor.filter.getDiameter());
      editor.adjustingControls = false;
    }
    
    LocalizedFloatSlider diameterSlider;
    LocalizedFloatSlider angleSlider;
    ChangeListener changeListener;
    final SwirlEditor editor;
    
    public SimplePanel(SwirlEditor editor)
    {
      super(new GridBagLayout());
      this.editor = editor;
      changeListener = new javax.swing.event.ChangeListener()
      {
        
        public void stateChanged(final javax.swing.event.ChangeEvent e)
        {
          // The flag is tested when the event arrives, so a change raised inside updatePanel never
          // queues a task.
          if (!editor.adjustingControls) {
            javax.swing.SwingUtilities.invokeLater(new Runnable()
            {
              
              public void run()
              { // set the filter from the current slider values
                if (editor.filter == null) {
                  return;
                }
                // Diameter is set before angle, and then applyFilter runs once for both.
                editor.filter.setDiameter(diameterSlider.getFloatValue());
                editor.filter.setAngle(angleSlider.getFloatValue());
                editor.applyFilter();
              }
            });
          }
        }};
      // Both sliders span 0.0 to 1.0, so setAngle receives a value in that range from this panel.
      angleSlider = new LocalizedFloatSlider(0.0F, 1.0F, this.editor.ANGLE_TIP_KEY);
      diameterSlider = new LocalizedFloatSlider(0.0F, 1.0F, this.editor.DIAMETER_TIP_KEY);
      angleSlider.addChangeListener(changeListener);
      diameterSlider.addChangeListener(changeListener);
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0D;
      c.weighty = 0.0D;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = normalInsets;
      add(new LocalizedLabel(this.editor.DIAMETER_LABEL_KEY), c);
      c.gridy += 1;
      add(new LocalizedLabel(this.editor.ANGLE_LABEL_KEY), c);
      // Back to row 0 in column 1, so each slider lines up with the label added for it in that
      // row.
      c.gridy = 0;
      c.gridx += 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0D;
      add(diameterSlider, c);
      c.gridy += 1;
      add(angleSlider, c);
      // Row 2 sits below the two control rows; the filler starts in column 0.
      c.gridy += 1;
      c.gridx = 0;
      // This empty panel takes the leftover height and keeps the rows at the top.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weighty = 1.0D;
      add(new JPanel(), c);
    }
  }
  
  SimplePanel simplePanel;
  
  public JPanel getPanel()
  {
    return simplePanel;
  }
  
  public void updatePanel()
  {
    simplePanel.updatePanel();
  }
  
  public void setImageFilter(ImageFilter filter)
  {
    // Any other type, including null, lands in the else branch; with null, getName() throws
    // NullPointerException.
    if ((filter instanceof Swirl)) {
      this.filter = ((Swirl)filter);
      super.filter = filter;
    } else {
      throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
    }
  }
}
