package com.t4l.raster.filters.editors;

import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.Blur;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * The ImageFilterEditor for the Blur Filter.
 * 
 */
public class BlurEditor extends ImageFilterEditor {
  String AMOUNT_LABEL_KEY = "Blur.Amount";

  String AMOUNT_TIP_KEY = "Blur.AmountSliderTip";

  Blur filter;

  SimplePanel simplePanel;

  public BlurEditor(Blur b) {
    super(b);
    filter = b;
    simplePanel = new SimplePanel(this);
  }

  /**
   * Set while updatePanel pushes filter values into the controls, so those programmatic changes
   * are not reported back as user edits.
   */
  boolean adjustingControls = false;

  /**
   * Un-schematized Panel for a Blur Editor.
   */
  static class SimplePanel extends javax.swing.JPanel {
    LocalizedFloatSlider amountSlider;

    final BlurEditor owner;

    javax.swing.event.ChangeListener changeListener;

    public void updatePanel() {
      owner.adjustingControls = true;
      amountSlider.setFloatValue(owner.filter.getAmount());
      owner.adjustingControls = false;
    }

    public SimplePanel(BlurEditor o) {
      super(new GridBagLayout());
      owner = o;
      changeListener = new javax.swing.event.ChangeListener() {
        public void stateChanged(javax.swing.event.ChangeEvent ce) {
          // && binds tighter than ||: events are dropped while the panel is updating or while a
          // FloatSlider is still being dragged, so only the final value reaches handleEvent.
          if (owner.adjustingControls || ce.getSource() instanceof FloatSlider && ((FloatSlider) ce.getSource()).isAdjusting()) return;
          owner.handleEvent(ce);
        }
      };
      amountSlider = new LocalizedFloatSlider(0, 1, o.AMOUNT_TIP_KEY);
      amountSlider.addChangeListener(changeListener);
      // Use a gridbag layout
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = normalInsets;
      // Lay out Blur Label
      add(new LocalizedLabel(Strings.getDefaultStrings(), o.AMOUNT_LABEL_KEY), c);
      // Advance to the right
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      // Lay out the slider
      add(amountSlider, c);
      c.gridy++;
      c.gridx = 0;
      // This empty panel spans the rest of the row and, with weighty 1, takes the spare height
      // so the controls stay at the top.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weighty = 1;
      // Eat all the vertical room.
      add(new javax.swing.JPanel(), c);
    }
  }

  /**
   * Copies the slider into the filter before the change is reported.
   */
  public void handleEvent(java.util.EventObject e) {
    filter.setAmount(simplePanel.amountSlider.getFloatValue());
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
    if (f instanceof Blur) {
      filter = (Blur) f;
      super.filter = f;
    } else {
      // A null argument fails on f.getName() with a NullPointerException instead.
      throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + f.getName());
    }
  }

}
