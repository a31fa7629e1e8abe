/*
 * Swing editor for a BrightnessContrast filter, with one slider each for brightness and contrast,
 * both ranging from 0 to 1. When the user moves a slider, the shared change listener calls
 * handleEvent, which copies both slider values into the filter and then lets the base class report
 * the change. updatePanel works the other way, setting the sliders from the filter while
 * adjustingControls is true so that the listener ignores the change events this produces.
 * setImageFilter retargets the editor and rejects other filter types.
 */
package com.t4l.raster.filters.editors;

import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.BrightnessContrast;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * The ImageFilterEditor for the BrightnessContrast Filter.
 * 
 */
public class BrightnessContrastEditor extends ImageFilterEditor {
  String BRI_LABEL_KEY = "BrightnessContrastEditor.BrightnessLabel";

  String CON_LABEL_KEY = "BrightnessContrastEditor.ContrastLabel";

  String CON_TIP_KEY = "BrightnessContrastEditor.ContrastSliderTooltip";

  String BRI_TIP_KEY = "BrightnessContrastEditor.BrightnessSliderContrast";

  BrightnessContrast filter;

  SimplePanel simplePanel;

  public BrightnessContrastEditor(BrightnessContrast b) {
    super(b);
    filter = b;
    simplePanel = new SimplePanel(this);
  }

  /**
   * Shared between the editor and its panel, this flag is true only while updatePanel is writing
   * filter values into the sliders.
   */
  boolean adjustingControls = false;

  /**
   * Un-schematized Panel for a Brightness Contrast Editor.
   */
  static class SimplePanel extends javax.swing.JPanel {
    LocalizedFloatSlider conSlider;

    LocalizedFloatSlider briSlider;

    final BrightnessContrastEditor owner;

    javax.swing.event.ChangeListener changeListener;

    public void updatePanel() {
      owner.adjustingControls = true;
      conSlider.setFloatValue(owner.filter.getContrast());
      briSlider.setFloatValue(owner.filter.getBrightness());
      owner.adjustingControls = false;
    }

    public SimplePanel(BrightnessContrastEditor o) {
      super(new GridBagLayout());
      owner = o;
      changeListener = new javax.swing.event.ChangeListener() {
        public void stateChanged(javax.swing.event.ChangeEvent ce) {
          // Events are dropped while the panel is being refreshed or while a FloatSlider reports
          // isAdjusting, so only settled values reach handleEvent.
          if (owner.adjustingControls || ce.getSource() instanceof FloatSlider && ((FloatSlider) ce.getSource()).isAdjusting()) return;
          owner.handleEvent(ce);
        }
      };
      conSlider = new LocalizedFloatSlider(0, 1, o.CON_TIP_KEY);
      briSlider = new LocalizedFloatSlider(0, 1, o.BRI_TIP_KEY);
      conSlider.addChangeListener(changeListener);
      briSlider.addChangeListener(changeListener);
      // Use a gridbag layout
      GridBagConstraints c = new GridBagConstraints();
      // The grid has labels in column 0 and sliders in column 1, with row 0 for brightness, row 1
      // for contrast and a filler in row 2.
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = normalInsets;
      // Lay out Brightness Label
      add(new LocalizedLabel(o.BRI_LABEL_KEY), c);
      c.gridy++;
      // Lay out Contrast Label
      add(new LocalizedLabel(o.CON_LABEL_KEY), c);
      // Returns to row 0 so that each slider sits beside its label in column 1.
      c.gridy = 0;
      // Advance to the right
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      // Only the slider column takes extra width.
      c.weightx = 1;
      // Lay out Brightness slider
      add(briSlider, c);
      c.gridy++;
      // Lay out Contrast slider
      add(conSlider, c);
      // Row 2 holds the filler; weighty 1 takes the spare height.
      c.gridy++;
      c.gridx = 0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weighty = 1;
      // Eat all the vertical room.
      add(new javax.swing.JPanel(), c);
    }
  }

  /**
   * Copies both sliders into the filter before the change is reported.
   */
  public void handleEvent(java.util.EventObject e) {
    // Both values are copied whichever slider fired, so the filter always matches both controls.
    filter.setBrightness(simplePanel.briSlider.getFloatValue());
    filter.setContrast(simplePanel.conSlider.getFloatValue());
    super.handleEvent(e);
  }

  public javax.swing.JPanel getPanel() {
    return simplePanel;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.t4l.raster.filters.editors.ImageFilterEditor#updatePanel()
   */
  public void updatePanel() {
    simplePanel.updatePanel();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.t4l.raster.filters.editors.ImageFilterEditor#setImageFilter(com.t4l.raster.filters.ImageFilter)
   */
  public void setImageFilter(ImageFilter f) {
    if (f instanceof BrightnessContrast) {
      filter = (BrightnessContrast) f;
      // Both this class's typed field and the base class field are set, so they refer to the same
      // filter. The sliders are not refreshed here; updatePanel does that.
      super.filter = f;
    } else {
      // The message is the localized error text followed by the rejected filter's name.
      throw new IllegalArgumentException(Strings.getDefaultStrings().getString("BrightnessContrastEditor.ImageFilterError") + f.getName());
    }
  }

}
