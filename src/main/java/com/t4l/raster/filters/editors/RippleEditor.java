/*
 * Builds a Swing panel of three labeled float sliders for a Ripple filter's diameter, wavelength
 * and amplitude, and keeps the sliders and the filter in step in both directions. A slider move
 * reaches a shared change listener. Unless adjustingControls is set, the listener queues a task
 * that copies all three slider values into the filter and calls applyFilter. updatePanel goes the
 * other way: it pushes the filter's values into the sliders with the flag raised, so those changes
 * are not written back. setImageFilter swaps in another Ripple by updating both this class's
 * filter field and the inherited one.
 */
package com.t4l.raster.filters.editors;

import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Ripple;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class RippleEditor extends ImageFilterEditor
{
  /**
   * Instance field initializers run before the constructor body, so these keys are already set
   * when SimplePanel reads them during construction.
   */
  String DIAMETER_LABEL_KEY = "Ripple.Diameter";
  String WAVELENGTH_LABEL_KEY = "Ripple.Wavelength";
  String AMPLITUDE_LABEL_KEY = "Ripple.Amplitude";
  String DIAMETER_TIP_KEY = "Ripple.DiameterTip";
  String WAVELENGTH_TIP_KEY = "Ripple.WavelengthTip";
  String AMPLITUDE_TIP_KEY = "Ripple.AmplitudeTip";
  
  public RippleEditor(Ripple filter)
  {
    super(filter);
    this.filter = filter;
    simplePanel = new SimplePanel(this);
  }
  
  /**
   * Hides the inherited filter field with the narrower Ripple type; the constructor and
   * setImageFilter point both fields at the same object.
   */
  Ripple filter;
  /**
   * True only while updatePanel is writing slider values; the listener checks it at event time.
   */
  boolean adjustingControls = false;
  
  static class SimplePanel extends JPanel
  {
    
    public void updatePanel()
    { // sync the sliders with the filter while the change listener is blocked
      // Any change event raised by setFloatValue during this block would otherwise copy sliders
      // that are not yet updated into the filter. For example, right after the wavelength is set,
      // the diameter and amplitude sliders still hold their old values.
      editor.adjustingControls = true;
      wavelengthSlider.setFloatValue(editor.filter.getWavelength());
      diameterSlider.setFloatValue(editor.filter.getDiameter());
      amplitudeSlider.setFloatValue(editor.filter.getAmplitude());
      editor.adjustingControls = false;
    }
    
    LocalizedFloatSlider diameterSlider;
    LocalizedFloatSlider wavelengthSlider;
    LocalizedFloatSlider amplitudeSlider;
    ChangeListener changeListener;
    final RippleEditor editor;
    
    public SimplePanel(RippleEditor editor)
    {
      super(new GridBagLayout());
      this.editor = editor;
      changeListener = new javax.swing.event.ChangeListener()
      {
        
        public void stateChanged(final javax.swing.event.ChangeEvent e)
        {
          if (!editor.adjustingControls) {
            // The queued task reads the sliders when it runs, not when the event fired. A burst of
            // events therefore queues several tasks that may each apply the same latest values.
            javax.swing.SwingUtilities.invokeLater(new Runnable()
            {
              
              public void run()
              { // set the filter from the current slider values
                if (editor.filter == null) {
                  return;
                }
                // All three values are written whichever slider moved, so the filter always
                // matches the whole panel.
                editor.filter.setDiameter(diameterSlider.getFloatValue());
                editor.filter.setWavelength(wavelengthSlider.getFloatValue());
                editor.filter.setAmplitude(amplitudeSlider.getFloatValue());
                editor.applyFilter();
              }
            });
          }
        }};
      // Each slider spans 0.1 to 1.0, so the filter never receives a value below 0.1 from here;
      // the third argument is a tooltip key.
      wavelengthSlider = new LocalizedFloatSlider(0.1F, 1.0F, this.editor.WAVELENGTH_TIP_KEY);
      diameterSlider = new LocalizedFloatSlider(0.1F, 1.0F, this.editor.DIAMETER_TIP_KEY);
      amplitudeSlider = new LocalizedFloatSlider(0.1F, 1.0F, this.editor.AMPLITUDE_TIP_KEY);
      wavelengthSlider.addChangeListener(changeListener);
      diameterSlider.addChangeListener(changeListener);
      amplitudeSlider.addChangeListener(changeListener);
      // One constraints object is reused and mutated for every add call, so each setting carries
      // into later rows until it is changed.
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0D;
      c.weighty = 0.0D;
      // The labels sit right-aligned in column 0.
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = normalInsets;
      add(new LocalizedLabel(this.editor.DIAMETER_LABEL_KEY), c);
      c.gridy += 1;
      add(new LocalizedLabel(this.editor.WAVELENGTH_LABEL_KEY), c);
      c.gridy += 1;
      add(new LocalizedLabel(this.editor.AMPLITUDE_LABEL_KEY), c);
      // Back to row 0 in column 1, so each slider shares a row with the label added for it above.
      c.gridy = 0;
      c.gridx += 1;
      // The sliders fill column 1, which takes all the extra width.
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0D;
      add(diameterSlider, c);
      c.gridy += 1;
      add(wavelengthSlider, c);
      c.gridy += 1;
      add(amplitudeSlider, c);
      c.gridy += 1;
      // Row 3, starting at column 0, below the three label and slider rows.
      c.gridx = 0;
      // This empty panel spans the row and takes the extra height, keeping the rows at the top.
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
  
  /**
   * Only swaps the filter reference; the sliders keep their old values until updatePanel is
   * called.
   */
  public void setImageFilter(ImageFilter filter)
  {
    if ((filter instanceof Ripple)) {
      this.filter = ((Ripple)filter);
      super.filter = filter;
    } else {
      // A null argument also fails the instanceof test, so this line throws NullPointerException
      // from getName() instead.
      throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
    }
  }
}
